/*
 * Builds its list from AppConfig's boot modes, and first initializes AppConfig if it has none yet.
 */
package jp.obtarel.dot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralnevan.android.sphybrid.AppConfig;

// Lists the boot modes by name. A click returns RESULT_OK with the chosen index as the int extra
// "bootMode"; back leaves the default RESULT_CANCELED.
public class BootModeSelector extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppConfig.getBootModes() == null) {
            AppConfig.init(this);
        }

        AppConfig.BootMode[] bootModes = AppConfig.getBootModes();
        // If AppConfig still has no modes after init, the list is empty.
        String[] names = new String[bootModes == null ? 0 : bootModes.length];

        for (int i = 0; i < names.length; i++) {
            names[i] = bootModes[i].name;
        }

        ListView list = new ListView(this);
        // simple_list_item_1 shows each name as a single line of text.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Names are built in the same order as bootModes, so position indexes bootModes
                // directly: the third row returns 2.
                setResult(RESULT_OK, new Intent().putExtra("bootMode", position));
                finish();
            }
        });

        setContentView(list);
    }
}
