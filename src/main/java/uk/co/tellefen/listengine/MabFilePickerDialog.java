package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Picks a file on the device by walking its folders from "START_PATH". Only files whose extension
 * is in "FORMAT_FILTER" are listed; with "CAN_SELECT_DIR" a long press picks a folder. The path
 * comes back as "RESULT_PATH", with the caller's PROPERTYTYPE.
 */
public class MabFilePickerDialog extends Activity {

    private File currentDir;
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String startPath = getIntent().getStringExtra("START_PATH");
        currentDir = new File(startPath == null ? "/" : startPath);

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File picked = entries.get(position);
                if (picked.isDirectory()) {
                    showDir(picked);
                } else {
                    returnPath(picked);
                }
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                File picked = entries.get(position);
                if (picked.isDirectory() && getIntent().getBooleanExtra("CAN_SELECT_DIR", false)) {
                    returnPath(picked);
                    return true;
                }
                return false;
            }
        });
        setContentView(list);
        showDir(currentDir);
    }

    private void showDir(File dir) {
        currentDir = dir;
        setTitle(dir.getAbsolutePath());
        entries.clear();
        adapter.clear();
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            adapter.add("..");
        }
        File[] children = dir.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory()) {
                    entries.add(child);
                    adapter.add(child.getName() + "/");
                } else if (accepts(child)) {
                    entries.add(child);
                    adapter.add(child.getName());
                }
            }
        }
    }

    private boolean accepts(File file) {
        String[] formats = getIntent().getStringArrayExtra("FORMAT_FILTER");
        if (formats == null) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String format : formats) {
            if (name.endsWith("." + format.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private void returnPath(File picked) {
        Intent result = new Intent();
        result.putExtra("RESULT_PATH", picked.getAbsolutePath());
        result.putExtra("PROPERTYTYPE", getIntent().getIntExtra("PROPERTYTYPE", -1));
        setResult(RESULT_OK, result);
        finish();
    }
}
