package com.miderel.apps.mpa.ui.util;

import android.view.View;
import android.view.ViewGroup;

/**
 * Walks a view tree depth-first. visit returns true to go on into the children of a ViewGroup.
 */
public abstract class ViewVisitor {

	protected abstract boolean visit(View view);

	public final void apply(View root) {
		if (visit(root) && root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				apply(group.getChildAt(i));
			}
		}
	}
}
