/*
 * Tracks one document's file on disk and drives the Swing open and save dialogs around it, keeping
 * the current file, a default name and the format's DocumentInfo. A save goes through
 * doSaveOrSaveAs: getOutputFile keeps the current file or asks for a target, the lock is released,
 * writeToFile writes through a temp file with a backup, and the lock is taken again. While an
 * instance holds an exclusive channel lock on its file, it also records the file in a static map
 * shared by all instances, so a save dialog refuses a file another instance holds. Loading asks
 * for a file and hands a buffered stream to a DataCodec. The last folder chosen in a dialog is
 * stored in user Preferences and used as the starting folder for later dialogs.
 */
package com.lorrerel.ui;

import com.lorrerel.RException;
import com.lorrerel.Res;
import com.lorrerel.ui.filedialog.RFileDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JRootPane;
import javax.swing.RootPaneContainer;
import javax.swing.filechooser.FileFilter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DataFile
	{
	/**
	 * Name offered for a new document before any file is set; filled in lazily by
	 * ensureDefaultName.
	 */
	private String						mDefaultFileName;
	/**
	 * Format description giving extensions, template and expired formats; isTemplateAllowed,
	 * isExpired with a set file and the extension checks dereference it, so they throw
	 * NullPointerException on an instance built with the one-argument constructor.
	 */
	private DocumentInfo				mDocInfo;
	/**
	 * Current document file, null until chosen, loaded or set.
	 */
	private File						mFile;
	private boolean						mPreserveBackup;
	/**
	 * Non-null together with mFileLockRAF only while a lock is held; mFileLockFile keeps the key
	 * used in sLocks so unlock removes the entry that lock added.
	 */
	private FileLock					mFileLock;
	private RandomAccessFile			mFileLockRAF;
	private File						mFileLockFile;
	private static boolean				sLockingEnabled = true;
	/**
	 * Copies the static flag when the instance is created, so enableLocking affects only instances
	 * built afterwards.
	 */
	private boolean						mAutolockEnabled = sLockingEnabled;

	public static final char			DOT				= '.';
	public static final String			DOTST			= ".";

	private static final String			ERROR_TITLE		= "ioErrorTtl";
	public static final String			CURRENT_FILE_STRING	= "CURRENT_FILE_STRING";
	public static final String			TITLE_STRING	= UIRes.r.get(ERROR_TITLE);

	/**
	 * Shared across instances so each untitled document gets its own number.
	 */
	private static int					sDefaultNameCounter	= 0;
    public static final String          sUntitledName = UIRes.r.get("untitled");

	private static final String sStartingDirectory = DataFile.class.getSimpleName() + ".Preferences";

	/**
	 * Every trace line is guarded by a null check on this stream.
	 */
	private static PrintStream			debugLog = null;

	/**
	 * Maps each locked file to the instance holding it; keys compare by File.equals, i.e. by path
	 * spelling, so two spellings of one file are separate keys.
	 */
	private static HashMap<File, DataFile>	sLocks = new HashMap<File, DataFile>();

	private static Preferences			mPrefs;
	
	static
		{
        mPrefs = Preferences.userNodeForPackage(DataFile.class);
		if (debugLog != null)
			try
				{
				debugLog = new PrintStream(new FileOutputStream("DataFileDebug.txt"));
				}
			catch (IOException e)
				{
				}
		}

	private static Res		r = UIRes.r;
	
	/**
	 * Returns the stored folder, or the user's home folder when none was stored; existence is not
	 * checked here.
	 */
	private static File getSaveDirectory()
		{
		String path = mPrefs.get(sStartingDirectory, System.getProperty("user.home"));
		File file = new File(path);
		
		return file;
		}

	/**
	 * Callers pass only parents that passed isDirectory, which keeps the assertion true.
	 */
	private static void setSaveDirectory(File dir)
		{
		assert dir.exists();
		
		mPrefs.put(sStartingDirectory, dir.getPath());
		}
	
	/**
	 * Accepts every directory so the user can navigate, and any file whose lowercased name ends
	 * with one of the listed suffixes.
	 */
	public static class ExtensionFileFilter extends FileFilter
		{
		List<String>	mExtensions;
		String			mDesc;

		/**
		 * Adds the expired format's extensions too, so files in the old format stay selectable;
		 * the description comes from the current format only.
		 */
		public ExtensionFileFilter(DocumentInfo docInfo)
			{
			mExtensions = new LinkedList<String>();
			mExtensions.addAll(docInfo.getExtensionList());
			DocumentInfo expiredDocInfo = docInfo.getExpiredInfo();
			if (expiredDocInfo != null)
				mExtensions.addAll(expiredDocInfo.getExtensionList());
			mDesc = docInfo.getDescription();
			}

		/**
		 * Keeps the caller's list itself, so later changes to that list change what the filter
		 * accepts.
		 */
		public ExtensionFileFilter(List<String> extensions, String description)
			{
			mExtensions = extensions;
			mDesc = description;
			}

		public ExtensionFileFilter(String extensions, String description)
			{
			this(new DocumentInfo(extensions, description));
			}

		public ExtensionFileFilter(String extensions[], String description)
			{
			this(new DocumentInfo(extensions, description));
			// Makes the passed description win over whatever the DocumentInfo reports.
			mDesc = description;
			}

		public void setDescription(String description)
			{
			mDesc = description;
			}

		@Override
		public String getDescription()
			{
			return mDesc;
			}

		@Override
		public boolean accept(File f)
			{
			if (f.isDirectory())
				return (true);
			// Only the file name is lowercased, so ".xml" matches "Data.XML" but an entry with
			// uppercase letters never matches anything.
			String s = f.getName().toLowerCase();
			for (String x : mExtensions)
				if (s.endsWith(x))
					return true;
			return (false);
			}
		
		/**
		 * Same suffix test on a bare name, without the directory shortcut.
		 */
		public boolean accept(String name)
			{
			String s = name.toLowerCase();
			for (String x : mExtensions)
				if (s.endsWith(x))
					return true;
			return (false);
			}
		}

	public DataFile(String defaultFileName)
		{
		mDefaultFileName = defaultFileName;
		}

	public DataFile(String defaultFileName, DocumentInfo docInfo)
		{
		mDefaultFileName = defaultFileName;
		mDocInfo = docInfo;
		}

	public DataFile(String defaultFileName, String extensions, String description)
		{
		this(defaultFileName, new DocumentInfo(extensions, description));
		}
	
	public static void enableLocking(boolean enable)
		{
		sLockingEnabled = enable;
		}
	
	public void enableAutolocking(boolean enable)
		{
		mAutolockEnabled = enable;
		}
	
	public boolean isTemplateAllowed()
		{
		return mDocInfo.isTemplateAllowed();
		}

	public boolean isMatchWithExtension(File file)
		{
		return mDocInfo.isMatchWithExtension(file);
		}
	
	public boolean isMatchWithTemplate(File file)
		{
		return mDocInfo.isMatchWithTemplate(file);
		}
	
	/**
	 * Builds an independent instance for the template format, with no file set.
	 */
	public DataFile createTemplateDataFile(String defaultFileName)
		{
		DataFile df = new DataFile(defaultFileName, mDocInfo.getTemplateExtension(), mDocInfo.getTemplateDescription());
		
		return df;
		}
	
	/**
	 * Asks only while no file is set and caches the answer; a cancelled dialog leaves null, so the
	 * next call asks again. No lock is taken here.
	 */
	public @Nullable File getInputFile(JRootPane rootPane)
		{
		if (mFile == null)
			{
			mFile = askForInputFile(rootPane, mDocInfo);
			}

		return mFile;
		}

	/**
	 * A non-null currentFile is handed to the dialog as its starting location instead of the
	 * stored folder.
	 */
	public @Nullable File getInputFile(JRootPane rootPane, File currentFile)
		{
		if (mFile == null)
			{
			if (currentFile != null)
				mFile = askForInputFile(rootPane, mDocInfo, currentFile);
			else
				mFile = askForInputFile(rootPane, mDocInfo);
			}

		return mFile;
		}

	/**
	 * True when the set file matches the expired format's extension or its template.
	 */
	public boolean isExpired()
		{
		return mFile != null && (mDocInfo.isMatchWithExpiredExtension(mFile) || mDocInfo.isMatchWithExpiredTemplate(mFile));
		}
	
	
	/**
	 * Takes an exclusive lock only when the platform uses locking, autolocking is on, no lock is
	 * held and the file exists; FileChannel.lock blocks until the lock is free. Any failure, such
	 * as a file that cannot be opened for writing, closes the file and leaves the instance
	 * unlocked without reporting.
	 */
	public void lock()
		{
		if (!Platform.getPlatform().useFileLocking())
			return;
		
		if (mAutolockEnabled && mFileLock == null && mFile != null && mFile.exists())
			try
				{
				if (debugLog != null)
					debugLog.println("Locking " + mFile.getAbsolutePath());
				mFileLockRAF = new RandomAccessFile(mFile, "rw");
				mFileLock = mFileLockRAF.getChannel().lock();
				mFileLockFile = mFile;
				sLocks.put(mFileLockFile, this);
				}
			catch (Exception e)
				{
				if (debugLog != null)
					debugLog.println("Lock failed!!!!");
				if (mFileLockRAF != null)
					try { mFileLockRAF.close(); } catch (IOException e1) { }
				mFileLockRAF = null;
				}
		else
			{
			if (debugLog != null)
				debugLog.println("Lock ignored");
			}
		}

	/**
	 * Fields and the sLocks entry are cleared even if release or close throws, so a later lock
	 * call can try again.
	 */
	public void unlock()
		{
		if (!Platform.getPlatform().useFileLocking())
			return;
	
		if (mFileLock != null)
			{
			if (debugLog != null)
				debugLog.println("Unlocking " + mFileLockFile.getAbsolutePath());
			try
				{
				mFileLock.release();
				mFileLockRAF.close();
				}
			catch (IOException e)
				{
				if (debugLog != null)
					debugLog.println("Exception in Unlock");
				}
			mFileLock = null;
			mFileLockRAF = null;
			sLocks.remove(mFileLockFile);
			}
		else
			{
			if (debugLog != null)
				debugLog.println("Unlock ignored");
			}
		}

	
	/**
	 * These instance overloads use mDocInfo but, unlike getInputFile, do not store the result in
	 * mFile.
	 */
	public @Nullable File askForInputFile(JComponent component)
		{
		return askForInputFile(component.getRootPane());
		}
	
	public @Nullable File askForInputFile(JRootPane rootPane)
		{
		return askForInputFile(rootPane, mDocInfo);
		}
	
	public @Nullable File askForInputFile(JRootPane rootPane, File currentFile)
		{
		return askForInputFile(rootPane, mDocInfo, currentFile);
		}
	
	public static @Nullable File askForInputFile(JRootPane rootPane, DocumentInfo docInfo)
		{
		return askForInputFile(rootPane, new ExtensionFileFilter(docInfo));
		}
	
	public static @Nullable File askForInputFile(JRootPane rootPane, DocumentInfo docInfo, File currentFile)
		{
		return askForInputFile(rootPane, new ExtensionFileFilter(docInfo), currentFile);
		}
	
	public static @Nullable File askForInputFile(JRootPane rootPane, String extension, String description)
		{
		return askForInputFile(rootPane, new ExtensionFileFilter(extension, description));
		}
	
	public static @Nullable File askForInputFile(JRootPane rootPane, String extensions[], String description)
		{
		return askForInputFile(rootPane, new ExtensionFileFilter(extensions, description));
		}
	
	public static @Nullable File askForXMLInputFile(JRootPane rootPane)
		{
		DocumentInfo xmlDocInfo = new DocumentInfo(DOTST + "xml", r.get("XML Files"));
		return askForInputFile(rootPane, new ExtensionFileFilter(xmlDocInfo));
		}
	
	public static @Nullable File askForInputFile(JRootPane rootPane, ExtensionFileFilter filter)
		{
		File startingDir = getSaveDirectory();
		return askForInputFile(rootPane, filter, startingDir);
		}
	
	/**
	 * Falls back to the class's toString, e.g. "class java.lang.NullPointerException", when the
	 * exception has no message.
	 */
	private static String getMessage(Throwable e)
		{
		String message = e.getMessage();
		if (message == null || message.length() == 0)
			message = e.getClass().toString();
		return message;
		}
	
	/**
	 * startingFileOrDir must be non-null; rootPane may be null, which only skips the wait cursor.
	 * Only an existing file is returned, and its parent becomes the new stored folder.
	 */
	public static @Nullable File askForInputFile(JRootPane rootPane, ExtensionFileFilter filter, File startingFileOrDir)
		{
		File file = null;

		RFileDialog dialog = Platform.getPlatform().getFileOpener(rootPane, startingFileOrDir.getAbsolutePath());
		dialog.setFileFilter(filter);
		
		try
			{
			if (rootPane != null)
				RCursor.setWait(rootPane);
			
			dialog.askForLoadFile(rootPane);
			File f = dialog.getSelectedFile();
			if (f != null && f.exists())
				{
				File parent = f.getParentFile();
				if (parent.isDirectory())
					setSaveDirectory(parent);
				file = f;
				}
			}
		finally
			{
			if (rootPane != null)
				RCursor.cancelWait(rootPane);
			}
		
		return file;
		}
	

	public static void showIOError(IOException ioException)
		{
		JOptionPane.showMessageDialog(null, ioException.getMessage(), TITLE_STRING, JOptionPane.ERROR_MESSAGE);
		}

	public static void showUnknownError(Exception exception)
		{
		String message = getMessage(exception);
		
		JOptionPane.showMessageDialog(null, message, r.get("ioUnknownError"), JOptionPane.ERROR_MESSAGE);
		}

	/**
	 * A null file shows an empty path rather than failing.
	 */
	public static void showFileNotFound(File file)
		{
		String path = "";
		if (file != null)
			path = file.getAbsolutePath();
		JOptionPane.showMessageDialog(null, r.get("ioFileNotFoundP", path), TITLE_STRING, JOptionPane.ERROR_MESSAGE);
		}

	public static void showSecurityError(SecurityException securityException)
		{
		JOptionPane.showMessageDialog(null, securityException.getClass().getName() + "\n" + securityException.getMessage(), r.get("ioSecurityErrorTtl"), JOptionPane.ERROR_MESSAGE);
		}

	public static void showSaveError(Throwable throwable)
		{
		JOptionPane.showMessageDialog(null, throwable.getMessage(), r.get("ioSaveErrorTtl"), JOptionPane.ERROR_MESSAGE);
		}

	
	/**
	 * Unlocking first releases the old file and its sLocks entry before mFile changes; lock then
	 * takes the new one, doing nothing for null.
	 */
	public void setFile(File file)
		{
		unlock();
		mFile = file;
		lock();
		}

	/**
	 * The empty file is created first because lock needs an existing file.
	 */
	public void setFileAndCreateIfNeeded(File file) throws IOException
		{
		unlock();
		if (!file.exists())
			file.createNewFile();
		mFile = file;
		lock();
		}

	public File getFile()
		{
		return mFile;
		}

	/**
	 * Proposes the default name inside the stored folder.
	 */
	public @Nullable File askForOutputFile(JRootPane rootPane)
		{
		ensureDefaultName();
		File proposed = new File(getSaveDirectory(), mDefaultFileName);
		return askForOutputFile(rootPane, proposed);
		}

	public @Nullable File askForOutputFile(JRootPane rootPane, File proposed)
		{
		return askForOutputFile(rootPane, proposed, mDocInfo);
		}

	public static @Nullable File askForOutputFile(JRootPane rootPane, String defaultFileName, DocumentInfo dtdInfo)
		{
		File currentDirPlusDefaultName = new File(getSaveDirectory(), defaultFileName);
		return askForOutputFile(rootPane, currentDirPlusDefaultName, dtdInfo);
		}

	/**
	 * Repeats the dialog until it yields a usable file or the user cancels, which returns null.
	 * Each pass rejects a file held in sLocks, forces a known extension, then confirms an
	 * overwrite or checks the folder and optionally creates the file.
	 */
	public static @Nullable File askForOutputFile(@NotNull JRootPane rootPane, @Nullable File proposed, @NotNull DocumentInfo dtdInfo)
		{
		File file = null;
		String targetFileName = "" ;
		File startingDir;
		if (proposed == null)
			startingDir = getSaveDirectory();
		else
			startingDir = proposed.getParentFile();	
			
		// Reached only for a proposed file with no parent, since getSaveDirectory always returns a
		// File; e.g. "report.txt" becomes that name in the home folder. If the canonical path
		// fails, proposed stays as it was.
		if (startingDir == null)
			{
			startingDir = new File(System.getProperty("user.home"));
			try
				{
				proposed = new File(startingDir.getCanonicalPath() + File.separator + proposed.getName());
				}
			catch (IOException e)
				{
				}
			}
		
		RFileDialog dialog = Platform.getPlatform().getFileSaver(rootPane, startingDir.getAbsolutePath());
		dialog.setSaveFile(proposed);
		
		boolean done = false;
		String targetPath = null;

		while (done == false)
			{
			// Resets the dialog's folder on every pass, so a retry starts at the proposed location
			// again.
			if (proposed != null)
				dialog.setDefaultPath(proposed.getParent());
			
			dialog.setFileFilter(new ExtensionFileFilter(dtdInfo));
			dialog.askForSaveFile(rootPane);
			if (debugLog != null)
				debugLog.println("getSelectedFile result: "  + dialog.getSelectedFile());
			if (dialog.getSelectedFile() == null)
				return null;
			else
				file = dialog.getSelectedFile();
			
			targetFileName = file.getName();
			File targetDir = file.getParentFile();
			// Refuses a file another instance of this class holds locked, and puts the proposal
			// back before asking again.
			if (sLocks.containsKey(file))
				{
				if (debugLog != null)
					debugLog.println("containsKey: " + file);
				JOptionPane.showMessageDialog(rootPane, r.get("ioDocumentOpenP", targetFileName), TITLE_STRING, JOptionPane.ERROR_MESSAGE);
				dialog.setSaveFile(proposed);
				}
			else
				{
				// Compares the last-dot suffix, case-sensitively, with each list entry given a
				// leading dot; with a primary extension ".dat", "plan.txt" becomes "plan.txt.dat"
				// and "plan" becomes "plan.dat".
				int startExt = targetFileName.lastIndexOf('.');
				if (startExt >= 0)
					{
					String extension = targetFileName.substring(startExt);
					boolean foundMatch = false;
					for (String matchExt : dtdInfo.getExtensionList())
						{
						if (matchExt.charAt(0) != '.')
							matchExt = '.' + matchExt;
						
						if (matchExt.equals(extension))
							{
							foundMatch = true;
							break;
							}
						}
					if (!foundMatch)
						{
						String defaultExtension = dtdInfo.getPrimaryExtension();
						targetFileName = targetFileName + defaultExtension;
						file = new File(targetDir, targetFileName);
						// targetPath is only used in the overwrite prompt.
						targetPath = file.getName();
						}
					else
						targetPath = targetFileName;
					}
				else
					{
					String defaultExtension = dtdInfo.getPrimaryExtension();
					targetFileName = targetFileName + defaultExtension;
					file = new File(targetDir, targetFileName);
					targetPath = file.getName();
					}
				
				if (file.exists())
					{
					// When the platform dialog already warned about overwriting, the existing file
					// is accepted at once.
					if (Platform.getPlatform().hasFileOverwriteAlert())
						{
						done = true;
						}
					else
						{
						// Yes accepts, No asks again and Cancel returns null; closing the prompt
						// gives CLOSED_OPTION, which matches no case, so the loop asks again.
						int result = JOptionPane.showConfirmDialog(rootPane, r.get("ioFileExistsCnfP", targetPath));
						switch (result)
							{
							case JOptionPane.YES_OPTION :
								done = true;
								break;
								
							case JOptionPane.NO_OPTION :
								break;
								
							case JOptionPane.CANCEL_OPTION :
								return null;
							}
						}
					}
				else
					{
					File parentDir = file.getParentFile();
					if (parentDir == null || !parentDir.exists())
						{
						String path;
						if (parentDir == null)
							path = file.getAbsolutePath();
						else
							path = parentDir.getAbsolutePath();
						// Reports the missing folder and loops for another choice.
						JOptionPane.showMessageDialog(rootPane, r.get("ioDirNotFoundP", path), TITLE_STRING, JOptionPane.ERROR_MESSAGE);
						}
					else if (!file.exists())
						{
						try
							{
							// Creates an empty file only when the format asks for it; a creation
							// failure shows its message and the loop asks again.
							if (dtdInfo.getCreateSaveFile())
								file.createNewFile();
								
							done = true;
							}
						catch (IOException e)
							{
							JOptionPane.showMessageDialog(rootPane, e.getMessage(), TITLE_STRING, JOptionPane.ERROR_MESSAGE);
							}
						}
					}
				}
			}
		
		// The loop exits only with file set, so its parent can become the stored folder.
		File parentDir = file.getParentFile();
		if (parentDir.isDirectory())
			setSaveDirectory(parentDir);
		
		
		return file;
		}

	/**
	 * With no file it asks using the default name; an expired file is offered under the current
	 * extension; saveAs asks starting from the current file; otherwise mFile is kept without a
	 * dialog. A cancelled dialog sets mFile to null, which doSaveOrSaveAs undoes.
	 */
	private File getOutputFile(JRootPane rootPane, boolean saveAs)
		{
		RCursor.setWait(rootPane);
		try
			{
			if (mFile == null)
				mFile = askForOutputFile(rootPane);
			else
				{
				if (isExpired())
					mFile = askForOutputFile(rootPane, makeCurrentFormat());
				else if (saveAs)
					mFile = askForOutputFile(rootPane, mFile);
				}
			// Moves the lock from the old file to the chosen one; lock does nothing if mFile is
			// null.
			unlock();
			lock();
			return mFile;
			}
		catch (SecurityException se)
			{
			// On a SecurityException mFile keeps whatever it held when the exception was thrown.
			showSecurityError(se);
			return null;
			}
		finally
			{
			RCursor.cancelWait(rootPane);
			}
		}

	/**
	 * Called only when isExpired is true, so mFile is non-null; "old.abc" becomes "old" plus the
	 * primary extension and "README" gets it appended.
	 */
	private File makeCurrentFormat()
		{
		StringBuilder fileName = new StringBuilder(mFile.getName());

		int dotIndex = fileName.lastIndexOf(DOTST);
		String newExtension = mDocInfo.getPrimaryExtension();

		if (dotIndex >= 0)
			fileName.replace(dotIndex, fileName.length(), newExtension);
		else
			fileName.append(newExtension);

		return new File(mFile.getParent(), fileName.toString());
		}

	/**
	 * Needs an existing regular file, which the save dialog confirmed or created. Non-empty
	 * content is first renamed to a backup, the codec writes a temp file, the temp file replaces
	 * the target, and the backup is dropped unless kept.
	 */
	private void writeToFile(DataCodec dataCodec, File file, boolean preserveBackup) throws FileNotFoundException, IOException
		{
		if (file.isDirectory() || !file.exists())
			throw new FileNotFoundException(UIRes.r.get("documentFileMissing"));

		File backup = null;
		boolean created = false;

		if (file.length() > 0)
			{
			// E.g. "report.txt" gets the backup "report.backup.txt" and "notes" gets
			// "notes.backup"; an empty file gets no backup.
			String backupName = file.getName();
			int lastDotIndex = backupName.lastIndexOf('.');
			if (lastDotIndex > -1)
				backupName = backupName.substring(0, lastDotIndex) + ".backup"
						+ backupName.substring(lastDotIndex);
			else
				backupName += ".backup";

			backup = new File(file.getParentFile(), backupName);

			if (backup.exists())
				backup.delete();

			file.renameTo(backup);

			created = true;
			}

		// Created in the target's folder so the final rename stays on one file system; null makes
		// File.createTempFile use the ".tmp" suffix.
		File temp = File.createTempFile("dcd", null, file.getParentFile());
		try
			{
			try (OutputStream os = new BufferedOutputStream(new FileOutputStream(temp)))
				{
				dataCodec.saveToStream(os);
				}

			if (!temp.renameTo(file))
				{
				// File.renameTo may fail when the target exists, so the target is deleted and the
				// rename tried once more.
				file.delete();
				if (!temp.renameTo(file))
					{
					throw new IOException("Unable to rename temporary file");
					}
				}

			if (preserveBackup == false && backup != null)
				backup.delete();
			}
		catch (IOException e)
			{
			// Puts the original back only when a backup was made, then rethrows.
			if (created)
				{
				backup.renameTo(file);
				}
			throw e;
			}
		catch (Exception e)
			{
			// Codec failures that are not IOExceptions reach the caller wrapped in an IOException
			// with RException's message.
			throw new IOException(RException.getWrapMessage(e), e);
			}
		}

	/**
	 * Remembers the current file so any failure or a cancelled dialog restores it with setFile.
	 * The lock is released before writing because writeToFile renames and replaces the locked
	 * file, and is taken again afterwards. Returns true only when a target was chosen and written.
	 */
	public boolean doSaveOrSaveAs(RootPaneContainer rootPaneContainer, boolean saveAs, DataCodec dataCodec)
		{
		File currentOutputFile = getFile();

		File outputFile = getOutputFile(rootPaneContainer.getRootPane(), saveAs);

		if (outputFile != null)
			try
				{
				try
					{
					RCursor.setWait(rootPaneContainer);
					unlock();
					
					writeToFile(dataCodec, outputFile, mPreserveBackup);
					
					lock();
					}
				finally
					{
					RCursor.cancelWait(rootPaneContainer);
					}
				}
			catch (FileNotFoundException fnfe)
				{
				JOptionPane.showMessageDialog(null, fnfe.getMessage(), UIRes.r.get("ioSaveErrorTtl"), JOptionPane.ERROR_MESSAGE);
				setFile(currentOutputFile);
				return false;
				}
			catch (IOException e)
				{
				showSaveError(e);
				setFile(currentOutputFile);
				return false;
				}
			catch (Exception|Error e)
				{
				// Error is caught too, so even an out-of-memory failure in the codec is reported
				// in a dialog.
				e.printStackTrace();
				showSaveError(e);
				setFile(currentOutputFile);
				return false;
				}
		else
			{
			setFile(currentOutputFile);
			}
		
		return outputFile != null;
		}

	public boolean doLoad(RootPaneContainer rootPaneContainer, DocumentInfo docInfo, File currentFile, DataCodec dataCodec)
		{
		return doLoad(rootPaneContainer, docInfo, currentFile, dataCodec, false);
		}

	/**
	 * Asks for a file starting at currentFile; a cancelled dialog returns false without touching
	 * mFile.
	 */
	public boolean doLoad(RootPaneContainer rootPaneContainer, DocumentInfo docInfo, File currentFile, DataCodec dataCodec, boolean loadAsDataFileString)
		{
		File selectedFile = askForInputFile(rootPaneContainer.getRootPane(), docInfo, currentFile);
		if (selectedFile != null)
			return doLoad(selectedFile, dataCodec, loadAsDataFileString);
		else
			return false;
		}

	/**
	 * With loadAsDataFileString true mFile is set before opening, so it stays set even if loading
	 * fails; no lock is taken. Errors are shown in dialogs and the result is the codec's answer,
	 * or false.
	 */
	public boolean doLoad(File file, DataCodec dataCodec, boolean loadAsDataFileString)
		{
		boolean didLoad = false;
		InputStream is = null;

		try
			{
			if (loadAsDataFileString)
				mFile = file;
			is = new BufferedInputStream(new FileInputStream(file));
			didLoad = dataCodec.loadFromStream(is);
			}
		catch (FileNotFoundException fnfe)
			{
			fnfe.printStackTrace();
			showFileNotFound(file);
			}
		catch (IOException ioe)
			{
			ioe.printStackTrace();
			showIOError(ioe);
			}
		catch (Exception e)
			{
			showUnknownError(e);
			}
		finally
			{
			// The stream is closed here, and a close failure is also reported.
			if (is != null)
				{
				try
					{
					is.close();
					}
				catch (IOException e)
					{
					showIOError(e);
					}
				}
			}

		return didLoad;
		}

	/**
	 * While no file is set, the default name is assigned if needed and returned.
	 */
	public @NotNull String getName()
		{
		if (mFile == null)
			{
			ensureDefaultName();
			return mDefaultFileName;
			}
		else
			return mFile.getName();
		}

	/**
	 * Returns null when no file is set or its canonical path cannot be resolved.
	 */
	public String getPath()
		{
		if (mFile != null)
			try
				{
				return mFile.getCanonicalPath();
				}
			catch (IOException e)
				{
				}
		return null;
		}

	/**
	 * The first unnamed instance in the program takes the plain untitled name; later ones use the
	 * "untitled-n" format with 1, 2 and so on from the shared counter. A name without a dot then
	 * gets the primary extension appended when format info is present.
	 */
	private void ensureDefaultName()
		{
		if (mDefaultFileName == null)
			{
			if (sDefaultNameCounter == 0)
				{
				sDefaultNameCounter++;
				mDefaultFileName = sUntitledName;
				}
			else
				{
				mDefaultFileName = UIRes.r.get("untitled-n", sUntitledName, Integer.toString(sDefaultNameCounter++));
				}
			}
		
		if (!mDefaultFileName.contains(".") && mDocInfo != null)
			mDefaultFileName += mDocInfo.getPrimaryExtension();
		}

	/**
	 * When true, writeToFile keeps the backup copy after a successful save.
	 */
	public boolean getPreserveBackup()
		{
		return mPreserveBackup;
		}

	public void setPreserveBackup(boolean preserveBackup)
		{
		mPreserveBackup = preserveBackup;
		}
	}
