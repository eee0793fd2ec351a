/*
 * Lists every screen named in a string array of class names, titling each one from the string
 * resource named after its simple class name, and starts the tapped screen by that class name.
 */
package net.mivorio.dev710560.app826776;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the screens named in R.array.activity_000_classes by their titles
 * (R.string.&lt;Screen&gt;_activity_title) and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[classNames.length];
		for (int i = 0; i < classNames.length; i++)
		{
			// For example, "x.y.PlayerActivity" gives "PlayerActivity", looked up as
			// PlayerActivity_activity_title; with no such resource getIdentifier returns 0 and
			// getString throws.
			String screen = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
			titles[i] = getString(getResources().getIdentifier(screen + "_activity_title", "string", getPackageName()));
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
		// Titles and class names share indexes, so the tapped position picks the matching class.
		list.setOnItemClickListener((parent, view, position, id) ->
				startActivity(new Intent().setClassName(this, classNames[position])));
		setContentView(list);
	}
}
