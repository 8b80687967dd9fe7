/*
 * Shows MPA.songNames as a tappable list and, on a tap, stores the row's position in the static
 * selectedIndex before starting MPA. The Intent carries no extras, so the chosen track reaches MPA
 * only through that shared static field.
 */
package com.mibelor.bhaktiringtonesnewbest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Launcher screen: lists the bundled tracks in MPA's order. Tapping one opens the player at that
 * track.
 */
public class MA extends Activity {

    /**
     * The track MPA starts with.
     */
    static int selectedIndex = 0;
    /**
     * Set once an interstitial has been shown, so at most one is shown per run.
     */
    static boolean interstitialShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.am);

        ListView songList = findViewById(R.id.lvS);
        // Rows are shown in the same order as MPA.songNames, so a list position is also an index
        // into that array.
        songList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, MPA.songNames));
        songList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Written before startActivity so the static value is already in place when MPA is
                // created.
                selectedIndex = position;
                startActivity(new Intent(MA.this, MPA.class));
            }
        });
    }
}
