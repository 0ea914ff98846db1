/*
 * Share screen that shows its progress, success and failure as dialogs on top of the inherited
 * login-and-post flow. Every dialog request goes through showDialog, which stores the builder in
 * dialogCreator and runs it only while the activity is resumed. onResume replays the stored
 * builder, so a dialog asked for while paused, or torn down by onPause, comes back on return.
 * onStop drops the builder and the error flag. errorDisplayed ties showError to setBottomState:
 * while an error dialog is up, a state change does not clear it and the post button stays hidden.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.view.View;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.acoustiguidemobile.S;
import com.brisalio.acoustiguidemobile.loader.AGMMessageDialog;
import com.brisalio.acoustiguidemobile.loader.GrowingBackgroundDialog;
import com.brisalio.autour.dialogs.DialogListener;
import com.brisalio.autour.dialogs.IAutourDialog;
import com.brisalio.share.IShareOperation;
import com.brisalio.share.LoginAndPostActivity;

public class AGMShareActivity extends LoginAndPostActivity
{
	/**
	 * Set after super.onResume and cleared in onPause; showDialog builds a dialog only while it is
	 * true.
	 */
	private boolean activityIsVisible;
	private boolean errorDisplayed;
	/**
	 * Builder of the dialog that should be on screen; null means none. It is kept across a pause
	 * so onResume can rebuild the dialog, and cleared in onStop.
	 */
	private Runnable dialogCreator;

	/**************************************************************
	 * onResume
	 *************************************************************/
	@Override
	protected void onResume()
	{
		super.onResume();
		activityIsVisible = true;
		if( dialogCreator != null )
			dialogCreator.run();
	}

	@Override
	protected void onPause()
	{
		// The dialog goes away at once, but dialogCreator is kept, so the next onResume shows it
		// again.
		GrowingBackgroundDialog.destroyImmediate();
		activityIsVisible = false;
		super.onPause();
	}

	/**************************************************************
	 * onStop
	 *************************************************************/
	@Override
	protected void onStop()
	{
		// After a stop nothing is replayed on resume, and an old error no longer stops the dialog
		// from being cleared.
		dialogCreator = null;
		errorDisplayed = false;
		super.onStop();
	}

	/**************************************************************
	 * shouldLoginBeforeEditor
	 *************************************************************/
	@Override
	protected boolean shouldLoginBeforeEditor()
	{
		return false;
	}

	/**************************************************************
	 * showDialog
	 *************************************************************/
	protected void showDialog( Runnable dialogCreatorNew )
	{
		// Stored before the visibility check, so a request made while paused is the one shown on
		// the next onResume.
		dialogCreator = dialogCreatorNew;
		// The else binds to the inner if: a null builder destroys the current dialog only while
		// visible, and while paused it just clears the stored builder.
		if( activityIsVisible )
			if( dialogCreatorNew != null )
				dialogCreatorNew.run();
			else
				GrowingBackgroundDialog.destroy();
	}

	/**************************************************************
	 * setBottomState
	 *************************************************************/
	@Override
	protected void setBottomState( KBottomState bottomStateNew )
	{
		// Repeating the current state does nothing, so the same dialog is not built twice.
		if( bottomStateNew != bottomState ) {
			// MESSAGE shows a success dialog whose dismissal finishes the activity, WAITING shows
			// the wait dialog, and any other state clears the dialog unless an error is on screen.
			if( bottomStateNew == KBottomState.MESSAGE )
				showDialog( new Runnable() {
					public void run() {
						AGMMessageDialog dialog = new AGMMessageDialog( new DialogListener() {
							public void dialogWasDismissed( IAutourDialog dialog ) {
								finish();
							}
						}, "share-complete", S.LABEL_SHARING_DIALOG_SUCCESS(), S.SHARE_POST_SUCCESS(), S.LABEL_DONE() );

						dialog.show( AGMShareActivity.this );
					}
				} );
			else if( bottomStateNew == KBottomState.WAITING )
				showWaitDialog();
			else if( !errorDisplayed )
				showDialog( null );

			// The post button shows only for HIDDEN with no error; e.g. a change to HIDDEN while a
			// retry dialog is up keeps it GONE until the user picks Cancel.
			findViewById( R.id.share_button_post ).setVisibility( bottomStateNew == KBottomState.HIDDEN && !errorDisplayed ? View.VISIBLE : View.GONE );
			// bottomState is the inherited field compared at the top, so it must be updated for
			// the next call's change check.
			bottomState = bottomStateNew;
		}
	}

	/**************************************************************
	 * showWaitDialog
	 *************************************************************/
	protected void showWaitDialog()
	{
		showDialog( new Runnable() {
			public void run() {
				// Cancelling the wait dialog leaves the share screen by finishing it.
				GrowingBackgroundDialog.ensureVisible( AGMShareActivity.this ).
				showContent( R.layout.dialog_wait, new GrowingBackgroundDialog.ICancellable() {
					public void onCancel() {
						finish();
					}
				} );
			}
		} );
	}

	/**************************************************************
	 * showError
	 *************************************************************/
	@Override
	protected void showError( String message, final boolean fatal )
	{
		// Fatal errors get one button; others get Retry at index 0 and Cancel at index 1, which
		// the dismissal handler reads back.
		String [] buttons = fatal ? new String [] { S.SHARE_OK() } : new String [] { S.LABEL_RETRY(), S.CANCEL() };
		// Set before showDialog so a setBottomState call made while the error is up neither clears
		// it nor shows the post button.
		errorDisplayed = true;
		showDialog( new Runnable() {
			public void run() {
				AGMMessageDialog dialog = new AGMMessageDialog( new DialogListener() {
					public void dialogWasDismissed( IAutourDialog dialog ) {
						// Cleared first so that post(), and any state changes it causes, are not
						// held back by the old error.
						errorDisplayed = false;
						// Fatal: leave the screen. Button 0 (Retry): post again. Any other choice:
						// clear the dialog and show the post button so the user can post by hand.
						if( fatal )
							finish();
						else if( ( (AGMMessageDialog)dialog ).getSelectedButton() == 0 )
							post();
						else {
							showDialog( null );
							findViewById( R.id.share_button_post ).setVisibility( View.VISIBLE );
						}
					}
				}, "share-failed", S.SHARE_ERROR_TITLE(), message, buttons );

				dialog.show( AGMShareActivity.this );
			}
		} );
	}

	/**************************************************************
	 * onShowLogin
	 *************************************************************/
	@Override
	protected void onShowLogin( boolean isVisible )
	{
		// Only showing the login raises the wait dialog; hiding it leaves the current dialog in
		// place.
		if( isVisible )
			showWaitDialog();
	}

	/**************************************************************
	 * hideViewForShareOperation
	 *************************************************************/
	@Override
	public void hideViewForShareOperation( IShareOperation oper, View viewToHide )
	{
		// The wait dialog covers the screen while the inherited code hides the view for the
		// operation.
		showWaitDialog();
		super.hideViewForShareOperation( oper, viewToHide );
	}

	/**************************************************************
	 * showViewForShareOperation
	 *************************************************************/
	@Override
	public void showViewForShareOperation( IShareOperation oper, View viewToShow )
	{
		// Clears the wait dialog once the view for the operation is shown again.
		showDialog( null );
		super.showViewForShareOperation( oper, viewToShow );
	}
}
