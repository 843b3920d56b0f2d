package com.gardafen.members.sdk.controllers;

import com.gardafen.members.sdk.controllers.shared.CreditCardController;

/**
 * Account settings screen that edits the card and billing address on file: CreditCardController's
 * form under its cc_info names.
 */
public final class AccountBillingEditViewController extends CreditCardController {
}
