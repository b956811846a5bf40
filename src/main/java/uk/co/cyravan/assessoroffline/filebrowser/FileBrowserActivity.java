package uk.co.cyravan.assessoroffline.filebrowser;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

import uk.co.cyravan.assessoroffline.R;

/**
 * Lets the user pick one file from external storage. Tapping a folder opens it and back goes up
 * a folder; tapping a file returns it as a file Uri with RESULT_OK.
 */
public class FileBrowserActivity extends ListActivity {

    private File root = Environment.getExternalStorageDirectory();
    private File folder;
    private File[] files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_browser);
        showFolder(root);
    }

    /**
     * Lists the folder's entries by name, folders marked with a trailing slash.
     */
    private void showFolder(File folder) {
        this.folder = folder;
        setTitle(folder.getPath());
        files = folder.listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].isDirectory() ? files[i].getName() + "/" : files[i].getName();
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (files[position].isDirectory()) {
            showFolder(files[position]);
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(files[position])));
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (folder.equals(root)) {
            super.onBackPressed();
        } else {
            showFolder(folder.getParentFile());
        }
    }
}
