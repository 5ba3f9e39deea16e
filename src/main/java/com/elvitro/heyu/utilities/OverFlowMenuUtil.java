package com.elvitro.heyu.utilities;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

public class OverFlowMenuUtil {

	/**
	 * Shows menuLayout in the popup below anchorButton, or closes the popup when it is showing. A
	 * touch outside the popup closes it.
	 */
	public static void showMenu(PopupWindow popup, View menuLayout, View anchorButton) {
		if (popup.isShowing()) {
			popup.dismiss();
			return;
		}
		popup.setContentView(menuLayout);
		popup.setWidth(LayoutParams.WRAP_CONTENT);
		popup.setHeight(LayoutParams.WRAP_CONTENT);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		// Outside touches reach the popup only when it has a background.
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.showAsDropDown(anchorButton);
	}
}
