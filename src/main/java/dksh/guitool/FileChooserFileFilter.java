package dksh.guitool;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * FileChooserFilter for use in JFileChoosers
 * 
 */
public class FileChooserFileFilter extends FileFilter
{

	/**
	 * Text shown to the user; getDescription appends the patterns in brackets after it.
	 */
	private String description;
	private String[] nameOrExtension;
	/**
	 * True only when the single-pattern constructor got a pattern without a leading "."; the array
	 * constructor always leaves it false, so accept then matches by suffix.
	 */
	private boolean checkName = false;

	/**
	 * Constructs a new FileFilter with the description defined
	 * 
	 * @param nameOrExtension
	 *            the pattern that the files will be identified by. They are
	 *            case insensitive
	 * 
	 *            if the pattern does not contain &quot;.&quot; as the first
	 *            character, a filter will be added for files with exactly
	 *            this file name <br>
	 *            <br>
	 * 
	 *            if the pattern already contains &quot;.&quot; as the first
	 *            character, then a filter will be added for the files with such
	 *            extension.
	 * 
	 * @param description
	 *            desctiprtion of the file that will be shown to the user
	 */
	public FileChooserFileFilter(String nameOrExtension, String description)
	{
		this.description = description;
		this.nameOrExtension = new String[1];
		if (!nameOrExtension.startsWith("."))
		{
			checkName = true;
		}
		// Stored lower-case because accept lowercases the file name before comparing, which makes
		// matching case-insensitive.
		this.nameOrExtension[0] = nameOrExtension.toLowerCase();
	}

	/**
	 * 
	 * @param extensions
	 *            an array of extensions; a leading &quot;.&quot; is added
	 *            where it is missing. The Strings are case insensitive
	 * @param description
	 *            desctiprtion of the file that will be shown to the user
	 */
	public FileChooserFileFilter(String[] extensions, String description)
	{
		this.description = description;
		// The caller's array is rewritten in place and kept as the filter's own, so later changes
		// to it by the caller change the filter. Example: {"TXT", ".Log"} becomes {".txt",
		// ".log"}.
		for (int i = 0; i < extensions.length; i++)
		{
			if (!extensions[i].startsWith("."))
			{
				extensions[i] = "." + extensions[i].toLowerCase();
			}
			else
			{
				extensions[i] = extensions[i].toLowerCase();
			}
		}
		this.nameOrExtension = extensions;
	}

	@Override
	public String getDescription()
	{
		String desc = this.description + " (";
		for (int i = 0; i < nameOrExtension.length; i++)
		{
			if (checkName)
			{
				// In name mode there is only one entry, so no separator or "*" is needed: "Config
				// (settings.ini)".
				desc += nameOrExtension[i];
				continue;
			}
			if (i > 0)
			{
				desc += ";";
			}
			desc += "*" + nameOrExtension[i];
		}
		desc += ")";

		return desc;
	}

	@Override
	public boolean accept(File f)
	{
		if (f == null)
			return false;
		// Directories always pass so the chooser can still navigate into them.
		if (f.isDirectory())
			return true;
		for (int i = 0; i < nameOrExtension.length; i++)
		{
			if (checkName)
			{
				if (f.getName().toLowerCase().equals(nameOrExtension[i]))
				{
					return true;
				}
				continue;
			}

			if (f.getName().toLowerCase().endsWith(nameOrExtension[i]))
			{
				return true;
			}
		}
		return false;
	}

}
