package com.gardafen.members.sdk.controllers;

/**
 * List of the account's invoices.
 * Nothing in the app asks more of it than ListViewController gives.
 */
public final class AccountInvoicesListViewController extends ListViewController {
}
