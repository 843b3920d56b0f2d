package com.gardafen.members.sdk.controllers;

/**
 * List of the member's uploaded images.
 * Nothing in the app asks more of it than ListViewController gives.
 */
public final class ImagesListViewController extends ListViewController {
}
