package com.lanvetix.anyar;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's main screen: lists the sections by title and opens the one tapped.
 */
public class MainActivity extends AndromoActivity implements AdapterView.OnItemClickListener {

	/** The sections in the order listed; Market239318 is the store link, the others screens. */
	static final Class<?>[] SECTIONS = { Audio290993.class, Audio290996.class, Audio290998.class, Audio291000.class, Audio291006.class, Market239318.class };
	static final int[] TITLES = { R.string.Audio290993_activity_title, R.string.Audio290996_activity_title, R.string.Audio290998_activity_title, R.string.Audio291000_activity_title, R.string.Audio291006_activity_title, R.string.Market239318_title };

	@Override
	protected void setContentView() {

		setContentView(R.layout.main);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++)
			titles[i] = getString(TITLES[i]);
		ListView sections = (ListView)findViewById(R.id.sections);
		sections.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		sections.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		if (SECTIONS[position] == Market239318.class)
			new Market239318().runIntent(this);
		else
			startActivity(new Intent(this, SECTIONS[position]));
	}
}
