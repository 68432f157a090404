/*
 * Runs a sequence export off the UI thread and reports the outcome on it: doInBackground writes
 * the WAV through SequenceExporter and records the output path, then onPostExecute dismisses the
 * caller's progress dialog, shows a toast and tries to open the file in a viewer.
 */
package com.miderel.apps.mpa.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.miderel.apps.mpa.project.SequenceInfo;

final class ExportTask extends AsyncTask<Void, Void, Boolean> {

    final ProjectActivity activity;

    final ProgressDialog progressDialog;
    final SequenceInfo sequence;
    final int repeats;
    /**
     * Set in doInBackground and read in onPostExecute; it holds a path only when the result is
     * true.
     */
    private String exportedPath;

    ExportTask(ProjectActivity activity, SequenceInfo sequence, int repeats,
            ProgressDialog progressDialog) {
        this.activity = activity;
        this.sequence = sequence;
        this.repeats = repeats;
        this.progressDialog = progressDialog;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            final SequenceExporter exporter = new SequenceExporter();
            exportedPath = exporter.export(sequence, repeats);
            return true;
        } catch (Throwable e) {
            Log.e(ProjectActivity.TAG, "Error while exporting", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
        if (result) {
            Toast.makeText(activity, "Exported successfully to " + exportedPath, Toast.LENGTH_LONG)
                    .show();
            // Opening the file is best effort: if no app handles audio/wav or starting the intent
            // throws, the exception is dropped after the success toast.
            try {
                final Uri uri = Uri.parse("file://" + exportedPath);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "audio/wav");
                activity.startActivity(intent);
            } catch (Exception ex) {
                // too bad I suppose
            }
        } else {
            Toast.makeText(activity, "Export failed, please check SD card space and try again",
                    Toast.LENGTH_LONG).show();
        }
    }
}
