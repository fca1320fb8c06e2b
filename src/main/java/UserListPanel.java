/*
 * Swing panel for editing a two-level list: a key list, and for the selected key a list of the
 * comma-separated entries stored in that key's value. keys and values are parallel Vectors that
 * every add, delete and move keeps index-aligned, while entries holds the split entries of the
 * selected key only. loadFile fills keys and values, first adding two fixed rows for dialog types
 * 0 and 1. Selecting a key fills entries through valueChanged, and each entry edit writes entries
 * back into values through updateValueAt. save writes the rows out again. loadFile must run before
 * editing, because countEntries reads values rows 0 and 1.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class UserListPanel extends JPanel implements ListSelectionListener {
	/**
	 * Key names, index-aligned with values.
	 */
	private final Vector keys = new Vector();
	/**
	 * Raw comma-separated value string for each key; for types 0 and 1, rows 0 and 1 hold the
	 * global and tag groups passed to loadFile.
	 */
	private final Vector values = new Vector();
	/**
	 * Entries currently shown in valueList for the selected key.
	 */
	private final Vector entries = new Vector();
	private final JList keyList = new JList();
	private final JList valueList = new JList();
	/**
	 * Path last loaded; save replaces it with a default name when it is not an existing file.
	 */
	private String currentFile = "";
	/**
	 * Text between the parentheses of the config name given to loadFile; used in default file
	 * names.
	 */
	private String mapDescription = "";
	private String idsList = ""; // only relevant to monitoring folders tab

	private int dialogType; // 0: memberslist, 1: uploaderslist, 2: ignorelist, 3: folder monitoring


	/**
	 * Rows 0 and 1 are fixed for every dialog type except 2 and 3; fixed rows cannot be renamed,
	 * deleted or moved down.
	 */
	final private boolean isFixedIndex(final int index) {
		if (dialogType == 2 || dialogType == 3) {
			return false;
		} else
			return (index == 0 || index == 1);
	}


	/**
	 * Joins entries with commas into values[index]. For a non-fixed key in type 0, entries begin
	 * with the fixed rows' entries, so those are skipped: if entries is [a,b,c,d] and
	 * countEntries() is 3, values[index] becomes "d".
	 */
	private void updateValueAt(final int index) {
		final StringBuffer toSet = new StringBuffer();

		int printFrom = 0;
		if ((isFixedIndex(index) == false) && dialogType == 0) {
			printFrom = countEntries();
		}
		for (int i = printFrom; i < entries.size(); i++) {
			toSet.append((String) entries.get(i));
			if (i != entries.size() - 1) {
				toSet.append(",");
			}
		}
		this.values.setElementAt(toSet.toString(), index);
	}


	/**
	 * Double-click and the edit buttons come here. The key list branch renames a non-fixed key,
	 * and a cancelled or empty input changes nothing.
	 */
	private void editItem(final Object objectClicked, final Component relativePaneParent) {
		final int selKeyIndex = keyList.getSelectedIndex();

		String newItem = "";
		if (objectClicked == keyList) {
			if (!isFixedIndex(selKeyIndex) && selKeyIndex != -1) {
				newItem = JOptionPane.showInputDialog(relativePaneParent, AutosendUtils.getLanguagePack().getString("s178"), keys
						.get(selKeyIndex));
				if (newItem != null && !(newItem.equals(""))) {
					keys.setElementAt(newItem, selKeyIndex);
					keyList.setListData(keys);
				}
			}
		} else if (!valueList.isSelectionEmpty()) {
			// edit entries

			int itemClicked = valueList.getSelectedIndex();

			// An entry may be edited when the key is fixed, the entry is the key's own (at or past
			// the count of fixed-row entries), or the type is 1 or 3. An entry taken from a fixed
			// row otherwise gets an error message.
			if (isFixedIndex(selKeyIndex) == true || itemClicked >= countEntries() || dialogType == 1 || dialogType == 3) {
				newItem = JOptionPane.showInputDialog(relativePaneParent, AutosendUtils.getLanguagePack().getString("s178"), entries
						.get(itemClicked));
				if (newItem != null && !(newItem.equals(""))) {
					entries.setElementAt(newItem, itemClicked);
				}
			}else{
				JOptionPane.showMessageDialog(relativePaneParent, AutosendUtils.getLanguagePack().getString("s179")
						+ (String) entries.get(itemClicked), AutosendUtils.getLanguagePack().getString("s167"),
						JOptionPane.ERROR_MESSAGE);

			}

			valueList.setListData(entries);
			updateValueAt(selKeyIndex);
		}
	}


	/**
	 * Only final selection events on keyList are handled; each one rebuilds entries from the value
	 * chosen for the dialog type.
	 */
	public void valueChanged(final ListSelectionEvent e) { // called when key
		// is clicked
		if (e.getValueIsAdjusting()) {
			return;
		}
		final JList theList = (JList) e.getSource();
		if (theList == keyList) {
			if (!theList.isSelectionEmpty()) {

				final int selectedIndex = keyList.getSelectedIndex();
				String source = "";
				switch (this.dialogType) {
					case 0:

						if (!isFixedIndex(selectedIndex)) {
							// For a non-fixed key in type 0, the fixed rows' entries come first,
							// matching what countEntries counts and what updateValueAt skips.
							source = AutosendUtils.joinNonEmpty((String) values.get(0), (String) values.get(1));
						}
						source = AutosendUtils.joinNonEmpty(source, (String) values.get(selectedIndex));
						break;
					case 1:

						// Type 1 falls back from the key's own value to row 1 and then to row 0
						// when a value is empty or "None".
						source = (String) values.get(selectedIndex);
						if (!isFixedIndex(selectedIndex)) {
							if (source.equals("") || source.equals("None"))
								source = (String) values.get(1);
							if (source.equals("") || source.equals("None"))
								source = (String) values.get(0);
						}
						break;

					// Type 2 leaves source empty, so entries are filled from "".
					case 2:
						break;

					case 3:
						source = (String) values.get(selectedIndex);
						break;
				}
				AutosendUtils.fillFromCsv(entries, source);
			} else {
				entries.clear();
			}
			valueList.setListData(entries);
		}
	}


	/**
	 * Counts the comma-separated parts of values rows 0 and 1; a single part counts only if it is
	 * neither "" nor "None". For example, "a,b" and "None" give 2 + 0 = 2.
	 */
	private int countEntries() {
		int countEntries = 0;
		// Returned before values is read, so type 3 needs no fixed rows.
		if (dialogType==3) return 0; // folder monitoring has no fixed entries
		String[] entries = ((String) values.get(0)).split(",");
		if (entries.length == 1) {
			if (!entries[0].equals("") && !entries[0].equals("None")) {
				countEntries++;
			}
		} else
			countEntries += entries.length;

		entries = ((String) values.get(1)).split(",");
		if (entries.length == 1) {
			if (!entries[0].equals("") && !entries[0].equals("None")) {
				countEntries++;
			}
		} else
			countEntries += entries.length;
		return countEntries;
	}


	public void loadFile(final String listName, final String tagGroup, final String globalGroup, final String iniUsed) {
		System.out.println("loadFile "+listName+", config = "+iniUsed);
		keys.clear();
		values.clear();
		keyList.setListData(keys);

		currentFile = listName;

		// retrieve map description

		final int openPar = iniUsed.indexOf("(") + 1;
		final int closePar = iniUsed.indexOf(")");

		if ((openPar == 0) || (closePar == -1) || openPar >= closePar) {
			this.mapDescription = "";
		} else
			this.mapDescription = iniUsed.substring(openPar, closePar);
		// The whole config string; type 3 keeps only file rows whose first field equals it.
		this.idsList = iniUsed;

		final File theFile = new File(listName);

		// put two fixed indices in keys and values, in all but ignorelist and
		// folder_monitoring file
		switch (dialogType) {
			case 0:
				keys.add(AutosendUtils.getLanguagePack().getString("s183"));
				values.add(globalGroup);

				keys.add(AutosendUtils.getLanguagePack().getString("s184"));
				values.add(tagGroup);
				break;

			case 1:
				keys.add(AutosendUtils.getLanguagePack().getString("s183"));
				values.add(globalGroup);

				keys.add(AutosendUtils.getLanguagePack().getString("s187"));
				values.add(tagGroup);
				break;

		}


		if (theFile.exists() && theFile.isFile()) {

			FileInputStream in = null;
			BufferedReader br = null;

			try {
				in = new FileInputStream(listName);
				br = new BufferedReader(new InputStreamReader(in));
				String line = br.readLine();

				while (line != null) {

					switch (this.dialogType) {
						case 0:
						case 1:
						case 2:

							// Splits at the first "::": "bob::x,y" gives key "bob" and value
							// "x,y"; a line without "::" becomes a key with an empty value.
							final int sep = line.indexOf("::");
							if (sep == -1) {
								keys.add(line);
								values.add("");
							} else {
								keys.add(line.substring(0, sep));
								values.add(line.substring(sep + 2));
							}
							break;
						case 3:
							// Type 3 rows use key field 1 and value field 3 when field 0 matches
							// idsList.
							final String tags[] = line.split("::");

							if (tags[0].equals(this.idsList)) {
								keys.add(tags[1]);
								values.add(tags[3]);
							}
					}
					line = br.readLine();
				}

			} catch (final Exception e1) {
				AutosendUtils.logger.warning(e1+"");
				AutosendUtils.stackTraceToString(e1);
			} finally {
				try {
					if (br != null) br.close();
					if (in != null) in.close();
				} catch (final IOException e1) {
					AutosendUtils.stackTraceToString(e1);
				}
			}
		} else {
			AutosendUtils.logger.warning("ManageUsersFolder.loadFile, file does not exist " + listName);
		}

		// Selecting row 0 fires valueChanged, so entries shows the first key at once.
		keyList.setListData(keys);
		if (!keys.isEmpty())
			keyList.setSelectedIndex(0);
	}


	/**
	 *
	 * @return memberslist and uploaderslist: file name and the values of the
	 *         second and first fixed key; ignorelist: file name, "", "";
	 *         folder monitoring: all entries null
	 */
	public String[] save() {
		final String returnArray[] = new String[3];

		// Fixed rows are not written to the file because they come from loadFile's parameters.
		int firstKey = 2; // first two keys are fixed in all but ignorelist and folder_monitoring
		if (dialogType == 2 || dialogType == 3) {
			firstKey = 0;
		}

		final File currFile = new File(currentFile);
		// When the loaded path is not an existing file, a default name is built, e.g.
		// "memberslist(mp3).txt" for type 0.
		if (!currFile.exists() || !currFile.isFile()) {
			switch (this.dialogType) {
				case 0:
					currentFile = "memberslist(" + mapDescription + ").txt";
					break;
				case 1:
					currentFile = "uploaderslist(" + mapDescription + ").txt";
					break;
				case 2:
					currentFile = "ignorelist(" + mapDescription + ").txt";
					break;
				case 3:
					currentFile = "folder_monitoring.txt";
					break;
			}
		}

		switch (this.dialogType) {
			case 0:
			case 1:
			case 2:

				PrintWriter outputStream = null;
				FileWriter fileOutputStream = null;

				try {
					// FileWriter replaces the file's contents; each line is written in the
					// key::value form that loadFile reads.
					fileOutputStream = new FileWriter(currentFile);
					outputStream = new PrintWriter(fileOutputStream);
					for (int i = firstKey; i < keys.size(); i++) {
						outputStream.println(keys.get(i) + "::" + values.get(i));
					}
				} catch (final Exception e) {
					AutosendUtils.logger.warning(e+"");
					AutosendUtils.stackTraceToString(e);
				} finally {
					try {
						if (fileOutputStream != null) fileOutputStream.close();
						if (outputStream != null) outputStream.close();
					} catch (final IOException e1) {
						AutosendUtils.logger.warning(e1+"");
						AutosendUtils.stackTraceToString(e1);
					}
				}
				break;

			case 3:
				// Type 3 rows go to FolderDatabase under idsList instead of a text file.
				FolderDatabase.updateFolders(this.idsList, keys, "list", values);

				break;
		}

		switch (this.dialogType) {
			case 0:
			case 1:
				returnArray[0] = currentFile;
				// Hands back the fixed rows, which may have been edited, so the caller can keep
				// them.
				returnArray[1] = (String) values.get(1);
				returnArray[2] = (String) values.get(0);
				break;
			case 2:
				returnArray[0] = currentFile;
				returnArray[1] = "";
				returnArray[2] = "";
				break;
		}

		return returnArray;
	}


	public UserListPanel(final int dialogType, final boolean oneRow) {
		this.dialogType = dialogType;

		// A double-click edits whichever list was clicked.
		final MouseAdapter mouseListener = new MouseAdapter() {
			public void mouseClicked(final MouseEvent e) {
				if (e.getClickCount() == 2) {
					editItem(e.getSource(), UserListPanel.this);
				}
			}
		};

		keyList.addMouseListener(mouseListener);
		valueList.addMouseListener(mouseListener);

		final ActionListener addKeyListener = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				String s = AutosendUtils.getLanguagePack().getString("s289");
				if (dialogType == 3) {
					s = AutosendUtils.getLanguagePack().getString("s385");
				}

				final String newItem = JOptionPane.showInputDialog(s);

				// A new key starts with an empty value and is selected, which fires valueChanged
				// so its empty entry list shows.
				if (newItem != null && !(newItem.equals(""))) {
					keys.add(newItem);
					values.add("");
					keyList.setListData(keys);
					keyList.setSelectedIndex(keys.size() - 1);
				}
			}
		};

		final ActionListener deleteKeyListener = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if(!keyList.isSelectionEmpty()){
					final int itemDeleted = keyList.getSelectedIndex();
					if (!isFixedIndex(itemDeleted)) {

							// keys and values are removed together to stay aligned.
							keys.removeElementAt(itemDeleted);
							values.removeElementAt(itemDeleted);

							keyList.setListData(keys);
							if (!keys.isEmpty()) {
								// Keeps the selection at the same position, or moves it to the new
								// last row: deleting index 4 of 5 keys selects index 3.
								if(itemDeleted == keys.size()){
									keyList.setSelectedIndex(itemDeleted - 1);
								}else{
									keyList.setSelectedIndex(itemDeleted);
								}
							}else{
								keyList.clearSelection();
							}
					}
				}
			}
		};
		final ActionListener upKeyListener = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if(!keyList.isSelectionEmpty()){
					final int selectedIndex = keyList.getSelectedIndex();

					if (selectedIndex != 0) { // rows can move up if
						// they are not on top

						// rows 1 and 2 stay in place
						boolean blocked = (selectedIndex == 0 || selectedIndex == 1 || selectedIndex == 2);
						// For other types, rows 1 and 2 cannot move up, so nothing can take a
						// fixed row's place.
						if (dialogType == 2) {
							blocked = false; // in the ignore list every row
							// but the top one may move up
						}

						if (blocked == false) {


							// Inserting a copy above shifts the original to selectedIndex+1, where
							// it is removed: [A,B,C] with 2 selected becomes [A,C,B,C], then
							// [A,C,B].
							keys.insertElementAt(keys.elementAt(selectedIndex), selectedIndex - 1);
							keys.removeElementAt(selectedIndex + 1);
							values.insertElementAt(values.elementAt(selectedIndex), selectedIndex - 1);
							values.removeElementAt(selectedIndex + 1);

							keyList.setListData(keys);
							keyList.setSelectedIndex(selectedIndex - 1);
						}
					}
				}
			}
		};

		final ActionListener downKeyListener = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if(!keyList.isSelectionEmpty()){
					final int selectedIndex = keyList.getSelectedIndex();

					if (selectedIndex != keys.size() - 1) { // rows can move down if
						// they are not at the bottom

						// fixed rows stay in place
						final boolean blocked = isFixedIndex(selectedIndex);

						if (blocked == false) {


							// Inserting a copy two places down and then removing the original
							// swaps it with the next row: [A,B,C] with 0 selected becomes
							// [A,B,A,C], then [B,A,C].
							keys.insertElementAt(keys.elementAt(selectedIndex), selectedIndex + 2);
							keys.removeElementAt(selectedIndex);
							values.insertElementAt(values.elementAt(selectedIndex), selectedIndex + 2);
							values.removeElementAt(selectedIndex);

							keyList.setListData(keys);
							keyList.setSelectedIndex(selectedIndex + 1);
						}
					}
				}
			}
		};

		final ActionListener addEntryListener = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				if (keyList.isSelectionEmpty()) {
					// With no key selected, the entry is added to row 0; with no key at all there
					// is nowhere to add it.
					keyList.setSelectedIndex(0);
					if (keyList.isSelectionEmpty()) return;
				}

				// The uploaders list takes one entry: if entries already holds any, an error is
				// shown instead.
				if (dialogType == 1 && !entries.isEmpty()) {
					JOptionPane.showMessageDialog(UserListPanel.this, AutosendUtils.getLanguagePack().getString("s303"),
							AutosendUtils.getLanguagePack().getString("s167"), JOptionPane.ERROR_MESSAGE);
				} else {
					entries.add(AutosendUtils.chooseFile("\\", 1, "", "", UserListPanel.this));
					valueList.setListData(entries);
					updateValueAt(keyList.getSelectedIndex());
				}
			}
		};

		final ActionListener deleteEntryListener = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {

				final int curSelectedKey = keyList.getSelectedIndex();
				final int[] selectedItems = valueList.getSelectedIndices();

				// Taken before any removal, so indexes below it mark entries that came from the
				// fixed rows.
				final int startEntries = countEntries();
				if (selectedItems.length == 0) {
					return;
				}


				int countReject = 0;
				for (int i = 0; i < selectedItems.length; i++) {

					if (isFixedIndex(curSelectedKey) == true) {
						// getSelectedIndices is ascending and each removal shifts later items left
						// by one, so i is subtracted: selections [1,3] remove 1, then 2.
						entries.removeElementAt(selectedItems[i] - i);

					} else {
						if ((selectedItems[i] < startEntries) && dialogType != 1) {
							JOptionPane.showMessageDialog(UserListPanel.this, AutosendUtils.getLanguagePack().getString("s290")
									+ (String) entries.get(selectedItems[i]), AutosendUtils.getLanguagePack().getString("s167"),
									JOptionPane.ERROR_MESSAGE);
							countReject++;
						} else {
							// Rejected items were not removed, so they are added back to the
							// offset: startEntries 2 and selections [1,3,4] reject 1, then remove
							// index 3 twice.
							entries.removeElementAt(selectedItems[i] - i + countReject);
						}
					}
				}

				valueList.setListData(entries);
				updateValueAt(curSelectedKey);
			}
		};


		// main keyList is not like other lists: only one can be selected
		keyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);


		final ImageIcon addIcon = new ImageIcon("Icons" + AutosendUtils.fileSeparator + "add.gif");
		final ImageIcon removeIcon = new ImageIcon("Icons" + AutosendUtils.fileSeparator + "remove.gif");
		final ImageIcon upIcon = new ImageIcon("Icons" + AutosendUtils.fileSeparator + "moveup.gif");
		final ImageIcon downIcon = new ImageIcon("Icons" + AutosendUtils.fileSeparator + "movedown.gif");
		final ImageIcon editIcon = new ImageIcon("Icons" + AutosendUtils.fileSeparator + "edit.gif");

		setLayout(new BorderLayout(10, 0));

		// top: userlist name
		final JPanel topPanel = new JPanel();
		topPanel.setLayout(new VerticalFlowLayout(0, 5, 5, 0));
		add(topPanel, BorderLayout.NORTH);
		JLabel title = null;
		switch (this.dialogType) {
			case 0:
				title = new JLabel(AutosendUtils.getLanguagePack().getString("s282"));
				break;
			case 1:
				title = new JLabel(AutosendUtils.getLanguagePack().getString("s285"));
				break;
			case 2:
				title = new JLabel(AutosendUtils.getLanguagePack().getString("s298"));
				break;
			case 3:
				title = new JLabel(AutosendUtils.getLanguagePack().getString("s381"));
		}

		topPanel.add(title);

		final JPanel centerPanel = new JPanel();
		final JPanel keyPanel = new JPanel();
		keyPanel.setLayout(new BorderLayout(10, 0));

		// oneRow places the key and entry panels side by side; otherwise they are stacked.
		if (oneRow) {
			centerPanel.setLayout(new GridLayout(1, 2));
		} else {
			centerPanel.setLayout(new GridLayout(2, 1));
		}
		centerPanel.add(keyPanel);


		final JButton addItemButton = new JButton(AutosendUtils.getLanguagePack().getString("s291"), addIcon);
		addItemButton.setHorizontalAlignment(SwingConstants.LEFT);
		addItemButton.addActionListener(addKeyListener);
		addItemButton.setPreferredSize(new Dimension(135, 26));

		final JButton removeItemButton = new JButton(AutosendUtils.getLanguagePack().getString("s307"), removeIcon);
		removeItemButton.setHorizontalAlignment(SwingConstants.LEFT);
		removeItemButton.addActionListener(deleteKeyListener);
		removeItemButton.setPreferredSize(new Dimension(135, 26));

		final JButton editItemButton = new JButton(AutosendUtils.getLanguagePack().getString("s306"), editIcon);
		editItemButton.setHorizontalAlignment(SwingConstants.LEFT);
		editItemButton.setPreferredSize(new Dimension(135, 26));

		// west: selected item

		keyPanel.setBorder(BorderFactory.createTitledBorder(AutosendUtils.getLanguagePack().getString("s310")));

		keyList.setListData(keys);
		// The list starts with no selection, and the listener is attached afterwards, so these
		// calls do not run valueChanged.
		keyList.setSelectedIndex(0);
		keyList.clearSelection();
		keyList.addListSelectionListener(this);

		keyPanel.add(new JScrollPane(keyList), BorderLayout.WEST);

		// buttons for the key list
		final JPanel keyButtonPanel = new JPanel();
		keyButtonPanel.setLayout(new VerticalFlowLayout(0, 5, 5, 0));

		keyButtonPanel.add(addItemButton);
		keyButtonPanel.add(removeItemButton);
		keyButtonPanel.add(editItemButton);

		final ActionListener editItemListener = new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// The key panel's edit button edits the selected key; the entry panel's button
				// edits the selected entry.
				if (e.getSource() == editItemButton) {
					editItem(keyList, UserListPanel.this);
				} else
					editItem(valueList, UserListPanel.this);
			}
		};
		editItemButton.addActionListener(editItemListener);



		// Type 2 shows only the key list; up and down buttons exist only for types 0 and 1.
		if (this.dialogType == 0 || this.dialogType == 1 || this.dialogType == 3) {

			// the following items are not shown for the ignore list

			if (this.dialogType != 3) {
				final JButton upButton = new JButton(AutosendUtils.getLanguagePack().getString("s308"), upIcon);
				upButton.setHorizontalAlignment(SwingConstants.LEFT);
				upButton.addActionListener(upKeyListener);
				upButton.setPreferredSize(new Dimension(135, 26));

				final JButton downButton = new JButton(AutosendUtils.getLanguagePack().getString("s309"), downIcon);
				downButton.setHorizontalAlignment(SwingConstants.LEFT);
				downButton.addActionListener(downKeyListener);
				downButton.setPreferredSize(new Dimension(135, 26));

				keyButtonPanel.add(upButton);
				keyButtonPanel.add(downButton);
			}

			// center: sub items

			final JPanel valuePanel = new JPanel();
			valuePanel.setLayout(new BorderLayout(10, 0));

			valuePanel.setBorder(BorderFactory.createTitledBorder(AutosendUtils.getLanguagePack().getString("s311")));

			valuePanel.add(new JScrollPane(valueList), BorderLayout.WEST);

			final JButton addEntryButton = new JButton(AutosendUtils.getLanguagePack().getString("s291"), addIcon);
			addEntryButton.setHorizontalAlignment(SwingConstants.LEFT);
			addEntryButton.addActionListener(addEntryListener);
			addEntryButton.setPreferredSize(new Dimension(135, 26));

			final JButton editEntryButton = new JButton(AutosendUtils.getLanguagePack().getString("s306"), editIcon);
			editEntryButton.setHorizontalAlignment(SwingConstants.LEFT);
			editEntryButton.setPreferredSize(new Dimension(135, 26));
			editEntryButton.addActionListener(editItemListener);


			final JButton deleteEntryButton = new JButton(AutosendUtils.getLanguagePack().getString("s307"), removeIcon);
			deleteEntryButton.setHorizontalAlignment(SwingConstants.LEFT);
			deleteEntryButton.addActionListener(deleteEntryListener);
			deleteEntryButton.setPreferredSize(new Dimension(135, 26));

			final JPanel valueButtonPanel = new JPanel();
			valueButtonPanel.setLayout(new VerticalFlowLayout(0, 5, 5, 0));

			valueButtonPanel.add(addEntryButton);
			valueButtonPanel.add(deleteEntryButton);
			valueButtonPanel.add(editEntryButton);

			valuePanel.add(valueButtonPanel, BorderLayout.CENTER);

			centerPanel.add(valuePanel);
		}

		add(centerPanel, BorderLayout.CENTER);
		keyList.setFixedCellWidth(180);
		valueList.setFixedCellWidth(180);

		keyPanel.add(keyButtonPanel, BorderLayout.CENTER);
	}

	/**
	 * Opens a type 3 panel in a modal dialog for manual testing; "autosend(mp3).ini" selects
	 * folder rows whose first field equals that string.
	 */
	public static void main(final String args[]) {

		final JFrame myFrame = new JFrame();
		myFrame.setVisible(true);

		final UserListPanel ulp = new UserListPanel(3, false);
		ulp.loadFile("folder_monitoring.txt", "", "", "autosend(mp3).ini");

		final JDialog myDialog = new JDialog(myFrame, "Mytitle", true);
		myDialog.getContentPane().add(ulp);
		myDialog.pack();
		myDialog.setVisible(true);
	}
}
