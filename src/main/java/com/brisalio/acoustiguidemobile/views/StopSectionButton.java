/*
 * Makes one menu item for a section of a stop: a 1-based number or a current-section icon on the
 * left, an icon for the section type on the right, and the section title tinted with the tour
 * colour when the item is not selected.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Stop;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;

public class StopSectionButton extends MenuItem {
	private Stop stop;
	private int sectionIndex;

	public StopSectionButton(Context context, Stop stop, int sectionIndex, int currentIndex) {
		super(context);

		this.stop = stop;
		this.sectionIndex = sectionIndex;

		// The stop and index must be assigned before this call, because the overridden setSelected
		// reads both.
		setSelected(sectionIndex == currentIndex);

		if (stop != null) {
            Stop.StopByLanguage i18n = Util.byLanguage(stop.i18n);
			// An index out of range, or no localized entry, leaves the item with no right icon or
			// divider setting.
			if (i18n != null && sectionIndex >= 0 && sectionIndex < i18n.sections.size()) {
                Stop.StopSectionByLanguage section = i18n.sections.get(sectionIndex);

				// The last section has no divider under it.
				setDividerVisible(sectionIndex == i18n.sections.size() - 1 ? false : true);

				int icon = 0;

				// Section type: 0 image, 1 audio, 2 video
				switch (section.type) {
				case 0:
					icon = R.drawable.footer_icon_image;
					break;

				case 1:
					icon = R.drawable.footer_icon_audio;
					break;

				case 2:
					icon = R.drawable.footer_icon_video;
					break;

				// Any other type leaves the icon as 0.
				default:
					break;
				}

				setIconRight(icon, 0);
			}
		}
	}

	@Override
	public void setSelected(boolean selected) {
		// Selected shows the current-section icon; otherwise the number is 1-based, so index 2
		// shows "3".
		if (selected)
			setIconLeft(R.drawable.footer_icon_current, 0);
		else
			setTextIcon(""+(sectionIndex + 1));

		if (stop != null) {
			Stop.StopByLanguage i18n = Util.byLanguage(stop.i18n);
			if (i18n != null && sectionIndex >= 0 && sectionIndex < i18n.sections.size()) {
			    Stop.StopSectionByLanguage section = i18n.sections.get(sectionIndex);

			    String text = StringUtils.stringWithDirectionalMark(section.title).toString();
			    CharSequence markup = AMConfig.htmlLight(text);
			    // A selected item passes colour 0 instead of the tour colour.
			    setText(markup, selected ? 0 : TourData.tourColorByStop(stop), selected);
			}
		}
	}
}
