/*
 * Turns a controller name string into a newly built screen controller, so code that only knows a
 * screen by its name can get an object to show it. Callers index an instance with the name, and
 * one when expression compares that name against a fixed set of keys and calls the matching
 * constructor. Almost every key is a string literal spelled like the class it builds, but the
 * blocking screen's key comes from a constant on its own class. No state is kept between lookups,
 * and any name without a matching key still yields a usable BaseViewController instead of null or
 * an exception.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.controllers.healthassistant.HealthAssistantViewController
import com.gardafen.members.sdk.controllers.registration.EmployerSearchViewController
import com.gardafen.members.sdk.controllers.registration.HaveCodeViewController
import com.gardafen.members.sdk.controllers.registration.LoginViewController
import com.gardafen.members.sdk.controllers.shared.AllSetViewController
import com.gardafen.members.sdk.controllers.shared.BaseViewController
import com.gardafen.members.sdk.controllers.shared.CreditCardController
import com.gardafen.members.sdk.controllers.shared.PaymentScreenViewController
import com.gardafen.members.sdk.controllers.shared.PinScreenViewController

/**
 * Has no fields or constructor parameters, so every instance answers lookups in the same way, and
 * one instance can be shared or a new one made per lookup without changing results.
 */
class ViewControllers {

    /**
     * Declared as operator get so callers write controllers["PinScreenViewController"], which is
     * the same call as controllers.get("PinScreenViewController"). Every branch calls a
     * constructor, so two lookups of the same name return two separate objects and never a cached
     * one. Screen state therefore does not carry over from one lookup to the next. The declared
     * return type is BaseViewController, so callers that need members of a particular subclass
     * have to cast the result.
     */
    operator fun get(name: String): BaseViewController {
        // Branches are checked from top to bottom with string equality, and the first branch that
        // matches wins. Matching is exact and case-sensitive: "LoginViewController" builds a
        // LoginViewController, but "loginViewController", a name with trailing spaces, or an empty
        // string matches no branch. Any such name reaches the else branch and gets a plain
        // BaseViewController, so a mistyped name does not fail here and only shows up later as the
        // wrong screen. A new screen needs its own branch placed above else, or lookups of its
        // name will quietly return the base type.
        return when(name) {
            "LoginViewController" -> LoginViewController()
            "HaveCodeViewController" -> HaveCodeViewController()
            "EmployerSearchViewController" -> EmployerSearchViewController()
            "MedicalHistoryViewController" -> MedicalHistoryViewController()
            "AllSetViewController" -> AllSetViewController()
            "PinScreenViewController" -> PinScreenViewController()
            "ConsultSearchViewController" -> ConsultSearchViewController()
            "CreditCardController" -> CreditCardController()
            "MyGardafenViewController" -> MyGardafenViewController()
            "UpcomingConsultViewController" -> UpcomingConsultViewController()
            "SettingsLandingViewController" -> SettingsLandingViewController()
            "PaymentScreenViewController" -> PaymentScreenViewController()
            "DoctorsListViewController" -> DoctorsListViewController()
            "DoctorDetailViewController" -> DoctorDetailViewController()
            "DoctorEditViewController" -> DoctorEditViewController()
            "PharmacyListViewController" -> PharmacyListViewController()
            "PharmacySearchViewController" -> PharmacySearchViewController()
            "DoctorNewViewController" -> DoctorNewViewController()
            "ConsultationListViewController" -> ConsultationListViewController()
            "FilesListViewController" -> FilesListViewController()
            "ConsultationDetailViewController" -> ConsultationDetailViewController()
            "PharmacyDetailViewController" -> PharmacyDetailViewController()
            "ManualPharmacyViewController" -> ManualPharmacyViewController()
            "ConsultationImagesPcp" -> ConsultationImagesPcp()
            "PhotoModalViewController" -> PhotoModalViewController()
            "ConsultationScheduleViewController" -> ConsultationScheduleViewController()
            "ConsultationConfirmationViewController" -> ConsultationConfirmationViewController()
            "SearchMedicationViewController" -> SearchMedicationViewController()
            "AddMedicationViewController" -> AddMedicationViewController()
            "AddAllergyViewController" -> AddAllergyViewController()
            "SearchAllergyViewController" -> SearchAllergyViewController()
            "ImagesListViewController" -> ImagesListViewController()
            "HelpCenterSettingsViewController" -> HelpCenterSettingsViewController()
            "AccountBillingEditViewController" -> AccountBillingEditViewController()
            "PinTouchIDSettingsViewController" -> PinTouchIDSettingsViewController()
            "DoctorsListEHRViewController" -> DoctorsListEHRViewController()
            "AccountProfileEditViewController" -> AccountProfileEditViewController()
            "AccountSecurityEditViewController" -> AccountSecurityEditViewController()
            "AccountContactPreferencesViewController" -> AccountContactPreferencesViewController()
            "AccountEmergencyContactEditViewController" -> AccountEmergencyContactEditViewController()
            "NewPharmacyViewController" -> NewPharmacyViewController()
            "AuthorizedConsentersListViewController" -> AuthorizedConsentersListViewController()
            "AuthorizedConsenterEditViewController" -> AuthorizedConsenterEditViewController()
            "AuthorizedConsenterNewViewController" -> AuthorizedConsenterNewViewController()
            "MessageCenterListViewController" -> MessageCenterListViewController()
            "MessageCenterDetailViewController" -> MessageCenterDetailViewController()
            "MessageCenterReplyViewController" -> MessageCenterReplyViewController()
            "MapViewController" -> MapViewController()
            "VideoRoomViewController" -> VideoRoomViewController()
            "ConsultationDermIntakeViewController" -> ConsultationDermIntakeViewController()
            "SearchTreatmentViewController" -> SearchTreatmentViewController()
            "AddTreatmentViewController" -> AddTreatmentViewController()
            "ConsultationSuccessViewController" -> ConsultationSuccessViewController()
            "ProviderListViewController" -> ProviderListViewController()
            "NewProviderListViewController" -> NewProviderListViewController()
            "FilterViewController" -> FilterViewController()
            "DetailViewController" -> DetailViewController()
            "PharmacyMapViewController" -> PharmacyMapViewController()
            "PharmacyMapDetailViewController" -> PharmacyMapDetailViewController()
            "ConsultationBhScheduleViewController" -> ConsultationBhScheduleViewController()
            "ConsultationContactInfo" -> ConsultationContactInfo()
            "ListViewController" -> ListViewController()
            "ImageUploadInfoViewController" -> ImageUploadInfoViewController()
            "KinsaViewController" -> KinsaViewController()
            "BhIntakeViewController" -> BhIntakeViewController()
            "ActivationAccountViewController" -> ActivationAccountViewController()
            "AccountInvoicesListViewController" -> AccountInvoicesListViewController()
            "LocationNotificationsViewController" -> LocationNotificationsViewController()
            "SwitchServerViewController" -> SwitchServerViewController()
            "MenuViewController" -> MenuViewController()
            "CaseDetailsViewController" -> CaseDetailsViewController()
            "SectionedListViewController" -> SectionedListViewController()
            "ChatViewController" -> ChatViewController()
            "PermissionsViewController" -> PermissionsViewController()
            // This key is read from the class's own NAME constant rather than written out, so the
            // name that opens the blocking screen is defined next to that class. Because branches
            // are tried in order, if NAME ever equals one of the literals above it, the earlier
            // branch would catch that name and a BlockingViewController would never be built.
            BlockingViewController.NAME -> BlockingViewController()
            "QuickBloxViewController" -> QuickBloxViewController()
            "MessageRoomViewController" -> MessageRoomViewController()
            "HealthAssistantViewController" -> HealthAssistantViewController()
            "CareTeamMembersListController" -> CareTeamMembersListController()
            "CareTeamProfileDetailController" -> CareTeamProfileDetailController()
            "CustomerServiceCategoryViewController" -> CustomerServiceCategoryViewController()

            else -> BaseViewController()
        }
    }

}
