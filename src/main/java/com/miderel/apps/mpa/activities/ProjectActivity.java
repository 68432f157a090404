/*
 * Screen for managing projects and exporting: choosing, renaming, duplicating, deleting and
 * creating projects, exporting one sequence, opening the store page and sharing to Facebook.
 * onCreate binds the buttons to onClick, creates a ProjectPresenter and has it load projects. The
 * presenter reports back through the ProjectListener callbacks. Dialog buttons go to small
 * listener classes that are given this activity. The activity's result starts as RESULT_OK and
 * becomes 1000 through onProjectChanged or requestRestart.
 */
package com.miderel.apps.mpa.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.miderel.apps.mpa.R;
import com.miderel.apps.mpa.project.ProjectExportInfo;
import com.miderel.apps.mpa.project.ProjectListener;
import com.miderel.apps.mpa.project.ProjectPresenter;
import com.miderel.apps.mpa.project.SequenceInfo;

import java.util.ArrayList;
import java.util.List;

public class ProjectActivity extends Activity implements View.OnClickListener, ProjectListener
{
	static final String TAG = ProjectActivity.class.getSimpleName();
	/**
	 * Set up by initFacebook from onCreate; shareToFacebook and onActivityResult use it.
	 */
	Facebook facebook;
	/**
	 * Shows the current project name; assigned in onCreate before projects load, because
	 * onProjectsLoaded writes its text.
	 */
	private Button activeProjectButton;

	ProjectPresenter presenter;

	void exportSequence(SequenceInfo sequence, int numRepeat)
	{
		// The progress dialog is shown first and passed to the ExportTask along with the sequence
		// and repeat count; it is not dismissed here.
		final ProgressDialog dialog = ProgressDialog.show(this, "Exporting Sequence", "Please wait...");
		final ExportTask task = new ExportTask(this, sequence, numRepeat, dialog);
		task.execute();
	}

	private void initFacebook()
	{
		// Token and expiry are kept in this activity's private preferences under fb.access_token
		// and fb.token_exp.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		facebook = new Facebook(getString(R.string.facebook_app_id));
		final String accessToken = prefs.getString("fb.access_token", null);
		// -1 is the default when no expiry is stored, so it doubles as the "absent" marker checked
		// below.
		final long accessTokenExpires = prefs.getLong("fb.token_exp", -1);

		// Each value is applied only when it was stored; otherwise the Facebook object keeps its
		// own defaults.
		if (accessToken != null)
		{
			facebook.setAccessToken(accessToken);
		}
		if (accessTokenExpires != -1)
		{
			facebook.setAccessExpires(accessTokenExpires);
		}

		final ImageView facebookButton = (ImageView) findViewById(R.id.facebook);
		// The Facebook image gets its own listener carrying the preferences, so its clicks do not
		// go through onClick.
		facebookButton.setOnClickListener(new FacebookShareListener(this, prefs));
	}

	/**
	 * Needs facebook to be set by initFacebook first.
	 */
	final void shareToFacebook()
	{
		final Bundle params = new Bundle();
		params.putString("message", "this is a test");
		params.putString("link", "https://market.android.com/details?id=com.miderel.apps.mpa");
		params.putString("picture",
				"https://g0.gstatic.com/android/market/com.miderel.apps.mpa/hi-256-0-c90271c959a4cbc9d484e704bac1e6bd342c9c5a");
		params.putString("caption", "Making hot beats on Android with Acme MPA!");
		params.putString("description",
				"The Official Hip-Hop App from Acme.\nMake beats from samples with Pads and Keyboard, and export your song as MP3.");
		// Opens the stream.publish dialog. The result goes to FacebookPublishListener.
		facebook.dialog(this, "stream.publish", params, new FacebookPublishListener(this));
	}

	private void showExportWarning()
	{
		// Not cancelable, so the user has to press OK, which is handled by ExportDialogListener.
		new AlertDialog.Builder(this).setTitle("Exporting")
				.setMessage("We recommend that we use the Song Editor instead.\nFrom the main screen, hit MODE then SONG.\nThe Song Editor allows you to do much more including MP3 exporting.")
				.setPositiveButton("OK", new ExportDialogListener(this)).setCancelable(false).show();
	}

	final void showExportDialog()
	{
		final Intent intent = getIntent();
		final Bundle bundle = intent.getExtras();
		// Expects the launching intent to carry a ProjectExportInfo under "exportInfo"; its
		// sequences fill the first spinner.
		final ProjectExportInfo exportInfo = bundle
				.getParcelable("exportInfo");
		final SequenceInfo[] sequenceInfoArray = exportInfo.getSequences();

		final LayoutInflater inflater = LayoutInflater.from(this);
		final View dialogView = inflater.inflate(R.layout.export_dialog, null);
		final View exportNote = dialogView.findViewById(R.id.export_note);
		final Spinner sequenceSpinner = (Spinner) dialogView.findViewById(R.id.active_sequence);
		// ArrayAdapter shows each SequenceInfo by its toString.
		sequenceSpinner.setAdapter(new ArrayAdapter(this,
				R.layout.sequence_item, sequenceInfoArray));
		// The selection listener gets the same array and the note view, so it can map a spinner
		// position back to a sequence.
		sequenceSpinner.setOnItemSelectedListener(new SequenceSelectedListener(this, sequenceInfoArray, exportNote));

		final Spinner repeatSpinner = (Spinner) dialogView.findViewById(R.id.repeat);
		// Repeat choices are the seven powers of two from 1 to 64, kept as strings for display.
		final List repeatValues = new ArrayList();
		repeatValues.add("1");
		repeatValues.add("2");
		repeatValues.add("4");
		repeatValues.add("8");
		repeatValues.add("16");
		repeatValues.add("32");
		repeatValues.add("64");
		repeatSpinner.setAdapter(new ArrayAdapter(this,
				R.layout.sequence_item, repeatValues.toArray()));

		// Nothing is exported here; ExportConfirmListener reads both spinners when Export is
		// pressed.
		new AlertDialog.Builder(this)
				.setPositiveButton("Export", new ExportConfirmListener(this, sequenceSpinner, repeatSpinner))
				.setNegativeButton("Cancel", new ExportCancelListener(this)).setView(dialogView)
				.setTitle("Export Sequence").show();
	}

	private void openMarketPage()
	{
		// Opens the app's store listing through an ACTION_VIEW intent on a market: URI.
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.miderel.apps.mpa"));
		startActivity(intent);
	}

	private void closeActivity()
	{
		finish();
	}

	// After an error the caller restarts, as it does after a project switch.
	void requestRestart()
	{
		// Only sets the result code; the activity stays open until it is finished.
		setResult(1000);
	}

	private void confirmDeleteProject()
	{
		// The delete itself happens in DeleteConfirmListener; the outcome comes back through
		// onProjectDeleted.
		new AlertDialog.Builder(this)
				.setTitle("Delete the active project?")
				.setMessage("Everything done in this project will be lost.")
				.setPositiveButton("OK", new DeleteConfirmListener(this))
				.setNegativeButton("Cancel", new DialogCancelListener(this)).show();
	}

	private void promptRename()
	{
		// false selects rename and true, in promptDuplicate, selects duplicate, the same flag
		// showRenameOrDuplicateDialog takes.
		presenter.promptRenameOrDuplicate(false);
	}

	private void promptDuplicate()
	{
		presenter.promptRenameOrDuplicate(true);
	}

	private void showProjectChooser()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Names are taken once, when the chooser opens; the listener gets the same array, so a
		// tapped index maps to its name.
		final String[] projectNames = (String[]) presenter.getProjectManager().getProjectNames().toArray(new String[0]);
		builder.setItems(projectNames, new ProjectSelectListener(this, projectNames));
		builder.setTitle("Available projects");
		builder.show();
	}

	@Override
	public void onProjectsLoaded()
	{
		// The label is a bold "Current project:" followed by the name, parsed as HTML.
		activeProjectButton.setText(Html.fromHtml((new StringBuilder("<b>Current project:</b> ")).append(presenter.getProjectManager().getCurrentProject()).toString()));
		// Delete and rename are enabled only for a custom project; duplicate stays enabled.
		findViewById(R.id.delete_project).setEnabled(presenter.getProjectManager().isCustomProject());
		findViewById(R.id.rename_project).setEnabled(presenter.getProjectManager().isCustomProject());
	}

	@Override
	public void onError(Throwable t)
	{
		Log.e(TAG, "Error", t);
		// Not cancelable, so OK and its ProjectExitListener are the only way out.
		new AlertDialog.Builder(this)
				.setTitle("Error")
				.setMessage("Sorry, an error happened.\nMPA will now restart.")
				.setCancelable(false)
				.setPositiveButton("OK", new ProjectExitListener(this))
				.show();
	}

	@Override
	public void onProjectDeleted(boolean deleteOK)
	{
		Toast.makeText(this,
				deleteOK ? "Project deleted" : "Failed to delete the project",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProjectRenamed(boolean ok, boolean duplicate)
	{
		// duplicate picks the pair of messages and ok picks within it; for example, duplicate true
		// and ok false gives "Failed to duplicate the project".
		final String message = duplicate ? ok ? "Project duplicated OK" : "Failed to duplicate the project"
				: ok ? "Project renamed OK" : "Failed to rename the project";

		Toast.makeText(this,
				message,
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onProjectChanged()
	{
		// 1000 is the same code that requestRestart sets.
		setResult(1000);
	}

	public void showRenameOrDuplicateDialog(final boolean duplicate)
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Enter the new project name");
		builder.setCancelable(true);
		final EditText input = new EditText(this);
		// Prefilled with the current name; the flag picks the button label and is passed on to
		// ProjectNameConfirmListener.
		input.setText(presenter.getProjectManager().getCurrentProject());
		input.setSingleLine(true);
		builder.setView(input);
		builder.setPositiveButton(duplicate ? "Duplicate" : "Rename", new ProjectNameConfirmListener(this, input, duplicate));
		builder.setNegativeButton("Cancel", new ProjectDialogCancelListener(this));
		builder.show();
	}

	public void showCreateProjectDialog()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Enter the new project name");
		builder.setCancelable(true);
		// Starts empty; ProjectNameListener is given the field so it can read the name.
		final EditText input = new EditText(this);
		input.setSingleLine(true);
		builder.setView(input);
		builder.setPositiveButton("Create", new ProjectNameListener(this, input));
		builder.setNegativeButton("Cancel", new CreateCancelListener(this));
		builder.show();
	}

	public void showInvalidNameMessage()
	{
		Toast.makeText(this,
				"Invalid project name, please use alphabet and numbers only",
				Toast.LENGTH_LONG).show();
	}

	public void showProjectCreatedMessage()
	{
		Toast.makeText(this,
				"New project created",
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			// Forwarded to the Facebook object; any Throwable is only logged as a warning, so the
			// activity keeps running.
			facebook.authorizeCallback(requestCode, resultCode, data);
		}
		catch (Throwable t)
		{
			Log.w(TAG, (new StringBuilder("Facebook callback handling error: ")).append(t).toString());
		}
	}

	@Override
	public void onClick(View view)
	{
		// Dispatches on view id for the buttons registered in onCreate; any other id is ignored.
		switch (view.getId())
		{
		case R.id.active_project:
			showProjectChooser();
			break;
		case R.id.rename_project:
			promptRename();
			break;
		case R.id.duplicate_project:
			promptDuplicate();
			break;
		case R.id.delete_project:
			confirmDeleteProject();
			break;
		case R.id.check_updates:
			openMarketPage();
			break;
		case R.id.export:
			showExportWarning();
			break;
		case R.id.done:
			closeActivity();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below.
		setContentView(R.layout.project_activity);
		// This is the default result. onProjectChanged may overwrite it.
		setResult(RESULT_OK);
		activeProjectButton = (Button) findViewById(R.id.active_project);
		activeProjectButton.setOnClickListener(this);
		findViewById(R.id.rename_project).setOnClickListener(this);
		findViewById(R.id.duplicate_project).setOnClickListener(this);
		findViewById(R.id.delete_project).setOnClickListener(this);
		findViewById(R.id.done).setOnClickListener(this);
		findViewById(R.id.check_updates).setOnClickListener(this);
		findViewById(R.id.export).setOnClickListener(this);
		// The presenter is created and loads projects after the buttons are bound, because
		// onProjectsLoaded uses them.
		presenter = new ProjectPresenter(this);
		presenter.loadProjects();
		// Facebook setup comes last; it needs only the layout and the preferences.
		initFacebook();
	}
}
