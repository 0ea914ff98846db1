/*
 * Base for audio screens that decides what happens to the shared AudioController player when the
 * screen stops. Subclasses override the two hooks; with both defaults false, a stop pauses
 * playback. goingBack records that finish was called, so a hook can tell leaving the screen apart
 * from being covered, and it is reset after every stop.
 */
package com.brisalio.acoustiguidemobile.activity;

import com.brisalio.autour.AutourActivityBase;
import com.brisalio.component.AudioController;

public class AudioActivityBase extends AutourActivityBase
{
	protected boolean goingBack = false;

	/**************************************************************
	 * shouldContinuePlayingOnStop
	 *************************************************************/
	protected boolean shouldContinuePlayingOnStop()
	{
		return false;
	}
	
	/**************************************************************
	 * shouldUnloadAudioOnStop
	 *************************************************************/
	protected boolean shouldUnloadAudioOnStop() 
	{
		return false;
	}
	
	/**************************************************************
	 * resetActivityTranistionFlags
	 *************************************************************/
	protected void resetActivityTranistionFlags()
	{
		goingBack = false;
	}
	
	/**************************************************************
	 * finish
	 *************************************************************/
	@Override
	public void finish() {
		// Set before super.finish so the onStop that follows sees it.
		goingBack = true;
		super.finish();
	}
	
	/**************************************************************
	 * onStop
	 *************************************************************/
	@Override
	protected void onStop() 
	{
		super.onStop();
		if( !shouldContinuePlayingOnStop() )
			if( shouldUnloadAudioOnStop() )
				AudioController.get().unloadPlayer();
			else
				AudioController.get().pause();
		
		// Reset only after the hooks ran, since they may read goingBack.
		resetActivityTranistionFlags();
	}

}
