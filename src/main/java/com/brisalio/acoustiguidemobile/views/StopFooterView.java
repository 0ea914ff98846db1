/*
 * Builds a bottom-anchored, slide-out footer for one stop that shows the current section's number
 * and title and can open a list with one button per section. setStop resets the footer to section
 * 0 and tints the controls, and setSection updates both the labels and which list button is
 * selected. showHideSectionList rebuilds the list on each open, then expands the layout; on close
 * it retracts and clears the list once the retraction finishes. A section picked in the list goes
 * through setSection, then the ISectionListener, then closes the list. onBack lets the host close
 * an open list.
 */
package com.brisalio.acoustiguidemobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.data.AMConfig;
import com.brisalio.acoustiguidemobile.data.TourData;
import com.brisalio.autour.db.Stop;
import com.brisalio.util.StringUtils;
import com.brisalio.util.Util;
import com.brisalio.util.ViewUtils;
import com.brisalio.widget.SlideoutLayout;
import com.brisalio.widget.TranslucentHeaderLayout;

public class StopFooterView extends SlideoutLayout {
    /**
     * Callback for a section the user picks from the list; the index is zero-based.
     */
    public interface ISectionListener {
        public void onStopSectionChanged(int section);
    }
    
    private Stop stop = null;
    /**
     * Zero-based selected section; also the index of the highlighted button while the list is
     * populated.
     */
    private int sectionIndex = 0;
    /**
     * Set by showHideSectionList and read by onBack.
     */
    private boolean sectionListShowing = false;
    
    private ISectionListener listener = null;
    
    public StopFooterView(Context context) { this(context, null, 0); }
    public StopFooterView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public StopFooterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Inflates into this view, so the findViewById calls below and in the other methods find
        // the layout's children.
        inflate(context, R.layout.stop_footer, this);
        
        findViewById(R.id.footer_section_more).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showHideSectionList(true);
            }
        });
        findViewById(R.id.footer_section_close).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                showHideSectionList(false);
            }
        });
        
        setGravity(Gravity.BOTTOM);
    }
    
    public void setSectionListener(ISectionListener listener) {
        this.listener = listener;
    }
    
    public void setStop(Stop stop) {
        this.stop = stop;
        // Runs even for a null stop, which leaves a blank number and the multimedia-menu title.
        setSection(0);
        if (stop != null) {
            Stop.StopByLanguage sbl = Util.byLanguage(stop.i18n);
            // The section toggle is shown only with two or more sections; a single section or no
            // entry for the language hides it.
            showHideSectionDetail(sbl != null && sbl.sections.size() > 1);
            
            int color = TourData.tourColorByStop(stop);
            
            ViewUtils.viewop(this, R.id.footer_section_more_chevron).colorImage(color);
            ViewUtils.viewop(this, R.id.footer_section_close_chevron).colorImage(color);
            ViewUtils.viewop(this, R.id.footer_section_more_text).colorText(color);
            ViewUtils.viewop(this, R.id.footer_section_close_text).colorText(color);
        }
    }
    
    public void setSection(int sectionIdx) {
        ViewGroup sectionList = (ViewGroup)findViewById(R.id.footer_section_list);
        
        // Clears the old highlight before sectionIndex changes; the list is empty while closed, so
        // both steps are skipped then.
        if (sectionList.getChildCount() > 0) {
            ((StopSectionButton)sectionList.getChildAt(sectionIndex)).setSelected(false);
        }
        sectionIndex = sectionIdx;
        if (sectionList.getChildCount() > 0) {
            ((StopSectionButton)sectionList.getChildAt(sectionIndex)).setSelected(true);
        }
        
        // Defaults that stay in place unless the branch below fills in a real section.
        ViewUtils.viewop(this, R.id.footer_section_number).setText("");
        ViewUtils.viewop(this, R.id.footer_section_title).setText(S.LABEL_MULTIMEDIA_MENU());
        // The number and title are filled in only when isShowSectionTitleEnabled returns false.
        if(!AMConfig.isShowSectionTitleEnabled()) {
            if (stop != null) {
                Stop.StopByLanguage sbl = Util.byLanguage(stop.i18n);
                // An out-of-range index keeps the defaults; for example, index 3 with 3 sections
                // fails the check.
                if (sbl != null && sectionIdx >= 0 && sectionIdx < sbl.sections.size()) {
                    Stop.StopSectionByLanguage section = sbl.sections.get(sectionIdx);
                    
                    if (section != null) {
                        // For sectionIdx 2 of 5 sections, the format receives 3 and 5.
                        String sectionHead = StringUtils.getFormattedString(getContext(), R.string.LABEL_SECTION_X_OF_Y, sectionIdx + 1, sbl.sections.size());
                        ViewUtils.viewop(this, R.id.footer_section_number).setText(sectionHead);
                        ViewUtils.viewop(this, R.id.footer_section_title).setText(AMConfig.htmlLight(StringUtils.stringWithDirectionalMark(section.title).toString()));
                    }
                }
            }
        }
    }
    
    /**
     * Returns true when the back press was used to close the section list.
     */
    public boolean onBack() {
        if (sectionListShowing) {
            showHideSectionList(false);
            return true;
        } else {
            return false;
        }
    }
    
    private void showHideSectionDetail(boolean show) {
        findViewById(R.id.footer_section_detail).setVisibility(show ? VISIBLE : GONE);
    }
    
    /**
     * Opening and closing run through here, and the flag is updated at the end.
     */
    private void showHideSectionList(boolean show) {
        ((ViewAnimator)findViewById(R.id.footer_section_detail)).setDisplayedChild(show ? 1 : 0);
        
        final ViewGroup sectionList = (ViewGroup)findViewById(R.id.footer_section_list);
        
        if (show) {
            // The buttons are rebuilt on each open so they match the current stop and
            // sectionIndex.
            sectionList.removeAllViews();
            
            if (stop != null) {
                Stop.StopByLanguage sbl = Util.byLanguage(stop.i18n);
                if (sbl != null) {
                    for (int i = 0; i < sbl.sections.size(); ++i) {
                        final int sectionIdxFinal = i;
                        
                        // Each button receives the current sectionIndex, so the active section can
                        // appear selected.
                        StopSectionButton button = new StopSectionButton(getContext(), stop, i, sectionIndex);
                        button.setOnClickListener(new OnClickListener() {
                            public void onClick(View v) {
                                // Updates the footer first, then notifies the listener, then
                                // closes the list.
                                setSection(sectionIdxFinal);
                                if(listener != null) {
                                    listener.onStopSectionChanged(sectionIdxFinal);
                                }
                                showHideSectionList(false);
                            }
                        });
                        sectionList.addView(button);
                    }
                }
            }
            
            sectionList.setVisibility(View.VISIBLE);
            
            triggerExpand();
        } else {
            // Cleanup waits for the retract callback, so the buttons stay on screen while the
            // layout slides back; the cast there requires the parent to be a
            // TranslucentHeaderLayout.
            triggerRetract(new Runnable() {
                public void run() {
                    sectionList.removeAllViews();
                    sectionList.setVisibility(View.GONE);
                    ((TranslucentHeaderLayout)getParent()).oneshotInsetUpdate(false, false, false, true);
                }
            });
        }
        
        // Set right away in both directions, before the retract callback runs.
        sectionListShowing = show;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int headerBarHeight = (int)getResources().getDimension(R.dimen.header_bar_height);
        
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        
        // Reserves room for the header bar, so a bound of 800 with a 56-pixel bar becomes 744; an
        // UNSPECIFIED spec or one no taller than the bar passes through unchanged.
        if (heightMode != MeasureSpec.UNSPECIFIED  &&  heightSize > headerBarHeight) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize - headerBarHeight, heightMode);
        }
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
