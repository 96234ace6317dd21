/*
 * Shows a file browser dialog, built entirely in code, for picking a file to open or a name to
 * save under, and reports the result to the target fragment through Callbacks. The view is built
 * in onCreateView, wired up in onActivityCreated, and then validateDirectory and UpdateUI fill the
 * shared entries list whenever the directory changes. Open and Save requests, from the buttons or
 * the context menu, pass checks before calling onOpenSaveDialogConfirm and dismissing. Follow-up
 * questions go through AlertDialogFragment with request codes 1 (storage failure) and 2
 * (overwrite), whose answers come back through the Callbacks methods at the end of the class.
 */
package com.obnodex.misc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class OpenSaveDialogFragment extends DialogFragment implements AlertDialogFragment.Callbacks
{
	/**
	 * The int values are what newInstance stores in the arguments Bundle under "Mode"; the mode is
	 * recovered later with GetEnum.
	 */
	public enum Mode
	{
		OPEN(1), SAVE(2);
		
		private int value;
		
		private Mode(int value)
		{
			this.value = value;
		}
		
		public int GetValue()
		{
			return value;
		}
		
		/**
		 * Scans the constants linearly and returns null when no constant has the given value.
		 */
		public static Mode GetEnum(int value)
		{
			for(Mode m : Mode.values())
			{
				if(m.GetValue() == value)
					return m;						
			}
			
			return null;
		}
	}
	
	/**
	 * The target fragment passed to newInstance must implement this, because confirm and cancel
	 * cast getTargetFragment() to it without checking.
	 */
	public interface Callbacks
	{
		public void onOpenSaveDialogConfirm(int requestCode, File file);
		public void onOpenSaveDialogCancel(int requestCode);
	}
	
	private HorizontalScrollView pathScroll;
	private TextView pathLabel;
	private ListView fileList;
	private Button upButton;	
	private Button openButton;
	private Button cancelButton;
    EditText filenameField;
	
	private File currentDirectory;
    private ArrayAdapter<File> adapter;
    private ArrayList<File> entries;
	
	/**
	 * A null filename is stored as "", so onActivityCreated can call lastIndexOf and length on the
	 * argument without a null check.
	 */
	public static OpenSaveDialogFragment newInstance(Fragment target, int requestCode, Mode mode, String filename)
	{
		OpenSaveDialogFragment f = new OpenSaveDialogFragment();
		f.setTargetFragment(target, requestCode);
		
		Bundle args = new Bundle();
		args.putInt("Mode", mode.GetValue());
		if(filename != null)
			args.putString("Filename", filename);
		else
			args.putString("Filename", "");
		
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		
		FragmentActivity activity = getActivity();
		// Converts dp to pixels, and adding 0.5 before truncating rounds to nearest: at density
		// 1.5, 2dp is 3.5 and becomes 3, 5dp becomes 8, and 10dp (15.5) becomes 15.
		float dps = getResources().getDisplayMetrics().density;		
		int smallMarginPx = (int) (2 * dps + 0.5f);
		int marginPx = (int) (5 * dps + 0.5f);
		int paddingPx = (int) (10 * dps + 0.5f);
		
		
		RelativeLayout layout = new RelativeLayout(activity);
		// Each view gets a fixed ID because the RelativeLayout rules below refer to siblings
		// through getId(), and the click listener tells buttons apart by ID.
		layout.setId(1);
		layout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);

		
		TextView locationLabel = new TextView(activity);
		locationLabel.setId(2);
		RelativeLayout.LayoutParams locationLabelParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		locationLabelParams.setMargins(0, smallMarginPx, 0, 0);
		locationLabelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		locationLabel.setText("Location:");		
		// Before Honeycomb the text is set to light gray explicitly; on later versions the theme's
		// default color is kept.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			locationLabel.setTextColor(Color.LTGRAY);
		}		
		layout.addView(locationLabel, locationLabelParams);
		
		Button uButton = new Button(activity);
		uButton.setId(3);
		RelativeLayout.LayoutParams uButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		uButtonParams.setMargins(marginPx, 0, 0, smallMarginPx);
		uButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		uButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		uButton.setText(" Up ");
		layout.addView(uButton, uButtonParams);
		
		HorizontalScrollView pathScrollView = new HorizontalScrollView(activity);
		pathScrollView.setId(4);
		RelativeLayout.LayoutParams pathScrollViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		pathScrollViewParams.setMargins(0, 0, 0, smallMarginPx);
		pathScrollViewParams.addRule(RelativeLayout.BELOW, locationLabel.getId());
		// The path row sits left of the Up button, so a long path scrolls sideways inside
		// pathScrollView instead of pushing the button off screen.
		pathScrollViewParams.addRule(RelativeLayout.LEFT_OF, uButton.getId());
		pathScrollView.setHorizontalScrollBarEnabled(false);
		TextView pathLabelView = new TextView(activity);
		pathLabelView.setId(5);
		RelativeLayout.LayoutParams pathLabelViewParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			pathLabelView.setTextColor(Color.LTGRAY);
		}		
		pathScrollView.addView(pathLabelView, pathLabelViewParams);
		layout.addView(pathScrollView, pathScrollViewParams);
		
		
		TableLayout buttonLayout = new TableLayout(activity);
		buttonLayout.setId(6);
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.setMargins(0, marginPx, 0, 0);		
		buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		TableRow row = new TableRow(activity);
		
		Button openButton = new Button(activity);
		openButton.setId(7);
		// Zero width with weight 1.0 makes Open and Cancel share the row equally.
		TableRow.LayoutParams openButtonParams = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		openButtonParams.setMargins(0, 0, marginPx, 0);
		switch(Mode.GetEnum(getArguments().getInt("Mode")))
		{
			case OPEN:
				openButton.setText("Open");
				break;
				
			case SAVE:
				openButton.setText("Save");
				break;
		}		
		row.addView(openButton, openButtonParams);
		
		Button cancelButton = new Button(activity);
		cancelButton.setId(8);
		TableRow.LayoutParams cancelButtonParams = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
		cancelButtonParams.setMargins(marginPx, 0, 0, 0);
		cancelButton.setText("Cancel");		
		row.addView(cancelButton, cancelButtonParams);
		
		buttonLayout.addView(row);
		layout.addView(buttonLayout, buttonLayoutParams);

        // The filename field and its label stack upward from the button row, so they have to be
        // added after buttonLayout, whose ID they reference.
        EditText filenameText = new EditText(activity);
        filenameText.setId(9);
        RelativeLayout.LayoutParams filenameTextParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        filenameTextParams.setMargins(0, smallMarginPx, 0, 0);
        filenameTextParams.addRule(RelativeLayout.ABOVE, buttonLayout.getId());
        filenameText.setHorizontallyScrolling(true);
        filenameText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        filenameText.requestFocus();
        layout.addView(filenameText, filenameTextParams);
        
        TextView filenameLabel = new TextView(activity);
        filenameLabel.setId(10);
        RelativeLayout.LayoutParams filenameLabelParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        filenameLabelParams.setMargins(0, smallMarginPx, 0, 0);
        filenameLabelParams.addRule(RelativeLayout.ABOVE, filenameText.getId());
        filenameLabel.setText("Filename:");        
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            filenameLabel.setTextColor(Color.LTGRAY);
        }       
        layout.addView(filenameLabel, filenameLabelParams);
        
		ListView listView = new ListView(activity);
		listView.setId(11);
		RelativeLayout.LayoutParams listViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The list fills whatever height is left between the path row and the filename label.
		listViewParams.addRule(RelativeLayout.ABOVE, filenameLabel.getId());
		listViewParams.addRule(RelativeLayout.BELOW, pathScrollView.getId());
		listView.setCacheColorHint(0);
		layout.addView(listView, listViewParams);
        
		
		pathScroll = pathScrollView;
		pathLabel = pathLabelView;
		upButton = uButton;
		fileList = listView;
        filenameField = filenameText;
		this.openButton = openButton;
		this.cancelButton = cancelButton;
		
		return layout;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);		
		// entries and adapter have to exist before any directory is validated, because
		// validateDirectory calls UpdateUI, which fills entries and notifies the adapter.
		entries = new ArrayList<File>();
		adapter = new FileListAdapter(getActivity(), fileList.getId(), entries);		
		fileList.setAdapter(adapter);		
		upButton.setOnClickListener(buttonClickListener);
		fileList.setOnItemClickListener(itemClickListener);
		registerForContextMenu(fileList);		
		openButton.setOnClickListener(buttonClickListener);
		cancelButton.setOnClickListener(buttonClickListener);
        
        // Only the first creation seeds the field. For example, "report.txt" puts the cursor at
        // index 6, just before the extension, so the base name can be edited. On recreation the
        // field keeps the state the view restored for itself.
        if(savedInstanceState == null)
        {
            String filename = getArguments().getString("Filename");            
            filenameField.setText(filename);
            int index = filename.lastIndexOf('.');
            if(index != -1)
                filenameField.setSelection(index);
            else
                filenameField.setSelection(filename.length());
        }
        
		File fileSearch = null;
		File search = null;
		// A directory saved by onSaveInstanceState wins if it can still be listed; otherwise the
		// lookup falls through to the same fallback chain as a first start.
		if(savedInstanceState != null && savedInstanceState.getString("Directory") != null)
		{
			fileSearch = validateDirectory(new File(savedInstanceState.getString("Directory")));
			if(fileSearch != null)
			{
				currentDirectory = fileSearch;
			}
		}
		if(fileSearch == null)
		{		
			// Try the last used directory, then external storage, then the root directory
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The stored preference defaults to the external storage path, so when no preference
			// exists the first two attempts try the same directory.
			search = new File(prefs.getString("OpenSaveDialogLastDirectory", Environment.getExternalStorageDirectory().getAbsolutePath()));
			if((fileSearch = validateDirectory(search)) != null)
			{
				currentDirectory = search;
				return;
			}
		
			search = Environment.getExternalStorageDirectory();
			if((fileSearch = validateDirectory(search)) != null)
			{
				currentDirectory = search;
				return;
			}

			search = Environment.getRootDirectory();
			if((fileSearch = validateDirectory(search)) != null)
			{
				currentDirectory = search;
				return;
			}
		
			// Request code 1 marks this storage failure: both onAlertDialogPositiveClick and
			// onAlertDialogCancel cancel the whole dialog for it.
			AlertDialogFragment.CreateAndShow(OpenSaveDialogFragment.this, 1, "Unable to access storage");			
		}
	}
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        // The selection is saved, moved to the end at once, and the saved range is put back in a
        // Runnable posted to this thread's queue, so it is restored only after the work already
        // queued has run.
        final int selStart = filenameField.getSelectionStart();
        final int selEnd = filenameField.getSelectionEnd();
        filenameField.setSelection(filenameField.length());
        
        Handler handler = new Handler();
        handler.post(new Runnable() {

            @Override
            public void run()
            {
                filenameField.setSelection(selStart, selEnd);
            }
        });
    }
	
	private OnItemClickListener itemClickListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
		{
			final File fileTemp;
			// Tapping a directory navigates into it. Tapping a file only copies its name, and only
			// in OPEN mode; in SAVE mode a file tap does nothing, and files are reached through
			// the context menu.
			if(entries.get(pos).isDirectory())
			{
				if((fileTemp = validateDirectory(entries.get(pos))) != null)
					currentDirectory = fileTemp;
			}
			else if(entries.get(pos).isFile() && Mode.GetEnum(getArguments().getInt("Mode")) == Mode.OPEN)
			{
                final String filename = entries.get(pos).getName();
                filenameField.setText(filename);             
                
                // The cursor goes to the end first, and the posted Runnable then moves it before
                // the last dot, the same placement onActivityCreated gives the initial name.
                filenameField.setSelection(filename.length());
                
                Handler handler = new Handler();
                handler.post(new Runnable() {

                    @Override
                    public void run()
                    {
                        int index = filename.lastIndexOf('.');
                        if(index != -1)
                            filenameField.setSelection(index);
                        else
                            filenameField.setSelection(filename.length());
                    }
                });
			}
		}		
	};
	
	private OnClickListener buttonClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			final File fileTemp;
				
			// Up is disabled by UpdateUI when getParent() is null, so this branch normally has a
			// parent to go to. If that parent can't be listed, validateDirectory returns null and
			// the current directory stays.
			if(v.getId() == upButton.getId())
			{
				if((fileTemp = validateDirectory(new File(currentDirectory.getParent()))) != null)
					currentDirectory = fileTemp;
			}
			else if(v.getId() == openButton.getId())
			{
				String filename;
				switch(Mode.GetEnum(getArguments().getInt("Mode")))
				{
					// OPEN only checks that the name is non-empty and exists in currentDirectory.
					// On success it stores currentDirectory as the last directory, which
					// onActivityCreated tries first next time, before calling back and dismissing.
					case OPEN:
					{
						File oFile = null;
						
						if(oFile == null)
							filename = filenameField.getText().toString();
						else
							filename = oFile.getName();
						
						if(filename.length() == 0)
						{
							AlertDialogFragment.CreateAndShow(OpenSaveDialogFragment.this, "Please enter a filename.");							
						}
						else if((oFile == null && !new File(currentDirectory, filename).exists()) || (oFile != null && !oFile.exists()))
						{
							AlertDialogFragment.CreateAndShow(OpenSaveDialogFragment.this, "File does not exist.");							
						}
						else
						{							
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
							Editor editor = prefs.edit();
							editor.putString("OpenSaveDialogLastDirectory", currentDirectory.getAbsolutePath());
							editor.commit();
							
							if(oFile == null)
								((OpenSaveDialogFragment.Callbacks) getTargetFragment()).onOpenSaveDialogConfirm(getTargetRequestCode(), new File(currentDirectory, filename));
							else
								((OpenSaveDialogFragment.Callbacks) getTargetFragment()).onOpenSaveDialogConfirm(getTargetRequestCode(), oFile);
							
							dismiss();
						}
						break;
					}
					case SAVE:
					{
						confirmSelection(null);
						break;
					}
				}
			}
			else if(v.getId() == cancelButton.getId())
			{
				// cancel(), rather than dismiss(), triggers onCancel, which tells the target
				// fragment the dialog was cancelled.
				getDialog().cancel();
			}
		}		
	};
	
	/**
	 * getView ignores the resource ID passed to the constructor and builds a fresh row on every
	 * call without reusing convertView. Directories are shown in bold.
	 */
	private final class FileListAdapter extends ArrayAdapter<File>
	{
		private ArrayList<File> items;
		
		public FileListAdapter(Context context, int textView, ArrayList<File> items)
		{
			super(context, textView, items);
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			float dps = getContext().getResources().getDisplayMetrics().density;
			int paddingPx = (int) (5 * dps + 0.5f);
			LinearLayout layout = new LinearLayout(getContext());
			layout.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        

			TextView t = new TextView(getContext());
			t.setText(items.get(position).getName());
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			{
				t.setTextColor(Color.LTGRAY);
			}

			if(items.get(position).isDirectory())
				t.setTypeface(null, Typeface.BOLD);
        
			layout.addView(t);
			return layout;
		}		
	};
	
	private OnMenuItemClickListener menuItemClickListener = new OnMenuItemClickListener()
	{
		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			// The item IDs 1, 2 and 3 match those added in onCreateContextMenu, and info.position
			// indexes the shared entries list.
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
			switch(item.getItemId())
			{
				case 1:
				{
					final String filename = entries.get(info.position).getName();
					filenameField.setText(filename);
					filenameField.setSelection(filename.length());
                    
                    Handler handler = new Handler();
                    handler.post(new Runnable() {

                        @Override
                        public void run()
                        {
                            int index = filename.lastIndexOf('.');
                            if(index != -1)
                                filenameField.setSelection(index);
                            else
                                filenameField.setSelection(filename.length());
                        }
                    });
					
					return true;
				}
					
				case 2:
				{
					// Opens the long-pressed file directly, with the same existence check,
					// last-directory preference and callback as the Open button.
					File oFile = entries.get(info.position);
					
					String filename;
					if(oFile == null)
						filename = filenameField.getText().toString();
					else
						filename = oFile.getName();
					
					if(filename.length() == 0)
					{
						AlertDialogFragment.CreateAndShow(OpenSaveDialogFragment.this, "Please enter a filename.");						
					}
					else if((oFile == null && !new File(currentDirectory, filename).exists()) || (oFile != null && !oFile.exists()))
					{
						AlertDialogFragment.CreateAndShow(OpenSaveDialogFragment.this, "File does not exist.");						
					}
					else
					{						
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
						Editor editor = prefs.edit();
						editor.putString("OpenSaveDialogLastDirectory", currentDirectory.getAbsolutePath());
						editor.commit();
						
						if(oFile == null)
							((OpenSaveDialogFragment.Callbacks) getTargetFragment()).onOpenSaveDialogConfirm(getTargetRequestCode(), new File(currentDirectory, filename));
						else
							((OpenSaveDialogFragment.Callbacks) getTargetFragment()).onOpenSaveDialogConfirm(getTargetRequestCode(), oFile);
						
						dismiss();
					}
					
					return true;
				}
					
				// Overwrite hands the chosen File to confirmSelection, which skips the "already
				// exists" question for an explicit file.
				case 3:
					confirmSelection(entries.get(info.position));
					return true;
			}
			return false;
		}
	};
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{		
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		
		// A menu is built only for files, so long-pressing a directory shows nothing.
		if(entries.get(info.position).isFile())
		{
			MenuItem menuItem;
			menuItem = menu.add(Menu.NONE, 1, 1, "Use this file's name");
			menuItem.setOnMenuItemClickListener(menuItemClickListener);
			switch(Mode.GetEnum(getArguments().getInt("Mode")))
			{
				case OPEN:
					menuItem = menu.add(Menu.NONE, 2, 2, "Open this file");
					menuItem.setOnMenuItemClickListener(menuItemClickListener);
					break;
					
				case SAVE:
					menuItem = menu.add(Menu.NONE, 3, 2, "Overwrite this file");
					menuItem.setOnMenuItemClickListener(menuItemClickListener);
					break;
			}
		}
	}
	
	/**
	 * A directory is accepted only if it is readable and listFiles() returns non-null. On success
	 * it also refreshes the UI as a side effect, so a caller only has to assign the returned
	 * value. On failure it shows a centered toast and returns null.
	 */
	private File validateDirectory(File f)
	{
		if(!f.canRead() || f.listFiles() == null)
		{
			Toast noAccessToast = Toast.makeText(getActivity(), "Unable to access that location.", Toast.LENGTH_SHORT);
			noAccessToast.setGravity(Gravity.CENTER, 0, 0);
			noAccessToast.show();
			return null;
		}
		
		UpdateUI(f);

		return f;
	}
	
	protected void UpdateUI(File new_directory)
	{
		pathLabel.setText(new_directory.getAbsolutePath());
		
		// The scroll is posted so that it runs after layout has given pathLabel its width, leaving
		// the end of a long path visible.
		Handler handler = new Handler();
		handler.post(new Runnable() {
	
			@Override
			public void run() {
					pathScroll.scrollTo(pathLabel.getWidth(), 0);
			}
		});
		
		// The Up button is disabled at the filesystem root, where getParent() returns null.
		if(new_directory.getParent() == null)
		{
			upButton.setEnabled(false);
		}
		else
		{
			upButton.setEnabled(true);									
		}
		
		entries.clear();
        
        File [] files = new_directory.listFiles();
        ArrayList<File> dirs = new ArrayList<File>();
        ArrayList<File> fils = new ArrayList<File>();
        
        // Entries that are neither a directory nor a regular file are left out of the list.
        for(File f : files)
		{
            if(f.isDirectory())
                dirs.add(f);
            else if(f.isFile())
                fils.add(f);
		}
        
        Comparator<File> sortCaseInsensitive = new Comparator<File>()
        {
            public int compare(File f, File g)
            {
                return f.getName().compareToIgnoreCase(g.getName());
            }
        };
        
        // Directories come first, then files, each sorted by name ignoring case. For example,
        // files "b.txt" and "A.txt" with folders "Zeta" and "alpha" list as alpha, Zeta, A.txt,
        // b.txt.
        Collections.sort(dirs, sortCaseInsensitive);
        Collections.sort(fils, sortCaseInsensitive);
        
        for(File dir : dirs)
            entries.add(dir);
        
        for(File fil : fils)
            entries.add(fil);
                
		adapter.notifyDataSetChanged();
		fileList.setSelection(0);
	}
	
	/**
	 * With a null oFile, this checks the typed name against currentDirectory. With a File, it
	 * checks that file and its parent directory instead.
	 */
	private void confirmSelection(File oFile)
	{
		String filename;
		if(oFile == null)
			filename = filenameField.getText().toString();
		else
			filename = oFile.getName();								
		
		if(filename.length() == 0)
		{
			AlertDialogFragment.CreateAndShow(OpenSaveDialogFragment.this, "Please enter a filename.");						
		}
		else if(filename.startsWith(" ") || filename.contains("\\") || filename.contains("/") || 
				filename.contains(":") || filename.contains("*") || filename.contains("?") || 
				filename.contains("\"") || filename.contains("<") || filename.contains(">"))
		{
			AlertDialogFragment.CreateAndShow(OpenSaveDialogFragment.this, "Filename begins with a space or contains invalid characters such as \\ / : * ? \" < >.");						
		}			
		else
		{
			if((oFile == null && new File(currentDirectory, filename).isDirectory()) || (oFile != null && oFile.isDirectory()))
			{
				AlertDialogFragment.CreateAndShow(OpenSaveDialogFragment.this, "Filename is a directory.");						
			}
			else if((oFile == null && !currentDirectory.canWrite()) || (oFile != null && !oFile.getParentFile().canWrite()))
			{
				AlertDialogFragment.CreateAndShow(OpenSaveDialogFragment.this, "Unable to write to this location.");						
			}
			else
			{
				// Only a typed name triggers the overwrite question, under request code 2.
				// Answering yes calls this method again with an explicit File, which skips this
				// check and confirms. For example, typing an existing "notes.txt" asks first, then
				// confirms with currentDirectory/notes.txt.
				if((oFile == null && new File(currentDirectory, filename).exists()))
				{
					AlertDialogFragment.CreateAndShow(OpenSaveDialogFragment.this, 2, "Filname already exists. Overwrite?", "Yes", "No");							
				}
				else
				{									
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					Editor editor = prefs.edit();
					editor.putString("OpenSaveDialogLastDirectory", currentDirectory.getAbsolutePath());
					editor.commit();
					
					if(oFile == null)
						((OpenSaveDialogFragment.Callbacks) getTargetFragment()).onOpenSaveDialogConfirm(getTargetRequestCode(), new File(currentDirectory, filename));
					else
						((OpenSaveDialogFragment.Callbacks) getTargetFragment()).onOpenSaveDialogConfirm(getTargetRequestCode(), oFile);
					
					dismiss();
				}
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);	
		// Restored in onActivityCreated to reopen the same directory. There is none when no storage
		// location could be opened.
		if(currentDirectory != null)
			outState.putString("Directory", currentDirectory.getAbsolutePath());
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		// Runs for the Cancel button, the back key, and the storage-failure alert, so the target
		// is told about every cancellation.
		super.onCancel(dialog);
		((OpenSaveDialogFragment.Callbacks) getTargetFragment()).onOpenSaveDialogCancel(getTargetRequestCode());
	}

	@Override
	public void onAlertDialogPositiveClick(int requestCode)
	{
		switch(requestCode)
		{
			case 1:
				getDialog().cancel();
				break;
				
			// The overwrite answer rebuilds the File from the field's current text in
			// currentDirectory.
			case 2:
				confirmSelection(new File(currentDirectory, filenameField.getText().toString()));
				break;
		}
	}

	/**
	 * Answering No to the overwrite question leaves the dialog open, so another name can be
	 * chosen.
	 */
	@Override
	public void onAlertDialogNegativeClick(int requestCode)
	{
	}

	@Override
	public void onAlertDialogCancel(int requestCode)
	{
		// Dismissing the overwrite question (code 2) keeps the dialog open; dismissing the
		// storage-failure alert (code 1) cancels it.
		switch(requestCode)
		{
			case 1:
				getDialog().cancel();
				break;
		}
	}
}
