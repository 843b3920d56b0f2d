package com.gardafen.members.sdk.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.gardafen.members.sdk.data.Field;
import com.gardafen.members.sdk.ui.UIFactory;

/**
 * Empty view inside a Container: it draws nothing and stretches between its anchors, so it keeps
 * the fields anchored to it apart.
 */
public final class ContainerSpacer extends View {
    public static String TYPE = "containerSpacer";

    public static boolean create(Context context, ViewGroup rootView, Field field, int index) {
        ContainerSpacer view = new ContainerSpacer(context, field);
        UIFactory.Helpers.addToRootView(view, rootView, index);
        return true;
    }

    public ContainerSpacer(Context context, Field field) {
        super(context);
        field.view = this;
    }
}
