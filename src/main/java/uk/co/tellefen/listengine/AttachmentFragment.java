/*
 * Manages the single attachment of a list item on an edit screen: an image, an audio track that
 * may carry its own image, or a PDF with an optional website, picked through
 * MabActivityAttachments. The value from updateBuyButton is compared against the request codes
 * 1002, 1004 and 1023 to choose the kind in nearly every method. startAttachmentActivity launches
 * the picker, onActivityResult copies the returned URIs and paths into changedUri and changedPath,
 * refreshAttachment and updateThumbnail show them, and bindItem writes them to the ListDatabase
 * once imageChanged or attachmentChanged is set. Paths that are Drive ids are fetched either by a
 * MediaCloudFragment placed in a container added to the root layout or by FileDownloadTask, whose
 * callbacks load the preview. The selected* fields hold the stored attachment and the changed*
 * fields hold the picked one; onSaveInstanceState and restoreState carry both across recreation.
 */
package uk.co.tellefen.listengine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.catalistapp.mab.R;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public abstract class AttachmentFragment extends ItemEditFragment implements FileDownloadTask.DownloadListener, ConfirmDialogBase.ConfirmListener, FileActionListener {

	/**
	 * Static, so the count is shared by every instance. It is set to 0 when the picker is launched
	 * and to 2 when a result comes back cancelled while one was awaited. refreshAttachment only
	 * opens the picker on its own when no result is awaited and the count is at or below zero;
	 * otherwise it decrements the count.
	 */
	private static int attachCountdown;

	public EditText pathField;
	public EditText nameField;
    public EditText audioField;
	protected TouchImageView attachImage;
    protected ImageView audioThumb;
    /**
     * Stays true until showBitmap places a bitmap; recycleBitmap only recycles the image view's
     * bitmap when this is false.
     */
    boolean bitmapNotOwned = true;

    /**
     * Drive identifier last reported by a cloud pick or a finished download; getTitle2 prefers its
     * last path segment as a fallback title.
     */
    protected String driveId = "";
    /**
     * Set by clearAttachment, clearSelection and isAttachmentChanged, cleared by bindItem and
     * clearFields, and counted by hasUnsavedChanges.
     */
    public boolean imageChanged = false;

    /**
     * Path of the image returned with an audio pick (request 1004), mirrored into audioField.
     */
    public String changedImagePath = "";
    public String driveAudioPath = "";

	/**
	 * Raised by clearSelection and checkChangedFlag for the audio's image, and saved as ISCHG.
	 */
	private boolean attachmentChanged = false;
	public Uri selectedUri = null;
    public Uri changedUri = null;

    public String selectedPath = "";
    public String changedPath = "";

    /**
     * Set when the picker is launched and saved as ATTPD, so a recreated fragment does not open
     * the picker on its own again.
     */
    private boolean awaitingResult = false;

	/**
	 * Website returned with a PDF pick; bindItem writes it for kind 1023.
	 */
	private String websiteUrl = "";
	/**
	 * Photo URI from a camera result (1003), saved as CAMD.
	 */
	private Uri cameraUri;

	/**
	 * Created lazily by getCloudContainer and dropped on every setCloudVisible call, so each show
	 * adds a fresh view.
	 */
	private LinearLayout cloudContainer;

	/**
	 * Target view for the audio's image in updateThumbnail; it is not assigned here.
	 */
	ImageView thumbView;

	/** The view that the cloud container is added to: the fragment's root layout. */
	LinearLayout contentLayout;
	/** The cloud controls and the Drive name of the attachment; layouts without them leave these null. */
	View cloudSection;
	TextView cloudDetails;
	ViewGroup actionsContainer;
	View openAttachmentButton;
	/** Keeps the picker from opening on its own for an empty attachment. */
	boolean autoSelectSuppressed = false;

	/**
	 * Returns the request code of this fragment's attachment kind; switches here handle 1002, 1004
	 * and 1023 and ignore any other value.
	 */
	abstract int updateBuyButton();

	@Override
	public void bindViews() {
		super.bindViews();
		// Field ids come from the subclass through getSaveTarget, getTitleFieldId and
		// getAudioFieldId.
		pathField = (EditText) findView(getSaveTarget());
		nameField = (EditText) findView(getTitleFieldId());
		attachImage = (TouchImageView) findView(R.id.iv_mng_attach_thumb);
        toolbarButton = (ImageButton) findView(R.id.ib_clear_image);
        AppUtils.setImageBlank(attachImage, true);

        audioThumb = (ImageView) findView(R.id.iv_mng_attach_audio_thumb);
        audioField = (EditText) findView(getAudioFieldId());
        // setCloudVisible dereferences contentLayout, so the cloud container can only be shown
        // when the root view is a LinearLayout.
        contentLayout = rootView instanceof LinearLayout ? (LinearLayout) rootView : null;
	}

	/** Subclasses that show a picked attachment on their own skip the shared refresh. */
	boolean skipAttachmentRefresh() {
		return false;
	}

	/** Asks for the name that the attachment is uploaded under. */
	void showFileNameDialog() {
	}

	/** Shows the Drive name of the attachment. */
	void setDisplayName(String name) {
		if (cloudDetails != null)
			cloudDetails.setText(name);
	}

	abstract int getSaveTarget();
	/**
	 * The default id 0 is what findView receives for the audio field when a subclass does not
	 * override this.
	 */
	int getAudioFieldId() {
        return 0;
    }
	abstract int getTitleFieldId();
    /**
     * Returns the stored attachment path, which getCurrentPath uses for new items and for kinds
     * without a second attachment type.
     */
    abstract String populateTitle();

    // request codes: 1002 image, 1003 camera, 1004 audio, 1023 pdf
    @Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Ends the busy state that startAttachmentActivity starts when saving on exit, for both
		// accepted and cancelled results.
		setBusy(false);
        if (resultCode == Activity.RESULT_OK) {
            String mime;
            switch (requestCode) {
                case 1023:
                case 1002:
                    readAttachmentResult(requestCode, resultCode, data);
 			        break;
                case 1003:
                    // A camera app may return the photo's URI; without one the MIME type is taken
                    // from the extension of the fixed file from getImageFile.
                    if (data != null && data.getData() != null) {
                        cameraUri = data.getData();
                        mime = getActivity().getContentResolver().getType(cameraUri);
                    } else {
                        mime = android.webkit.MimeTypeMap.getSingleton().
                                getMimeTypeFromExtension(android.webkit.MimeTypeMap.getFileExtensionFromUrl(getImageFile().getName()));
                    }
                    buildFileName(2, mime);
                    break;
                case 1004:
                    // Assumes data and its extras are present for an audio result, unlike the
                    // camera case.
                    boolean hasImage = data.getParcelableExtra("ATTACHEDIMAGEURI") != null;
                    changedPath = data.getExtras().getString("ATTACHEDAUDIOPATH");
                    // The picker's name of the track titles it (and the player it is handed to)
                    // unless the user has typed a title, as for the other kinds.
                    String title = data.getStringExtra("ATTACHEDIMAGETITLE");
                    if (title != null && !title.equals("") && titleField != null && titleField.getText().toString().equals(""))
                        titleField.setText(title);
                    // An audio path is shown as picked; with neither audio nor image the
                    // attachment is cleared, while an image without audio leaves the fields as
                    // they are.
                    if (changedPath != null && !changedPath.equals(""))
                        setDisplayPath(changedPath, DialogUtils.isDriveId(changedPath));
                    else if (!hasImage)
                        clearAttachment();
                    applyAttachedImage(requestCode, resultCode, data);
                    break;
            }

            // Subclasses that draw the new attachment themselves return true from
            // skipAttachmentRefresh to skip this redisplay; null arguments mark a refresh after a
            // pick rather than a load from the database.
            if (!skipAttachmentRefresh()) {
                refreshAttachment(null);
                updateThumbnail(null, null);
            }

		} else if (awaitingResult) {
			// A cancelled pick while one was awaited holds back the automatic picker for the next
			// two refreshes of an empty attachment.
			attachCountdown = 2;
		}
	}

    /**
     * Only audio results carry an extra image; a Drive id is kept as it is, any other URI goes
     * through resolveFilePath, which may return null after clearing the attachment.
     */
    private void applyAttachedImage(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1004) {
            changedUri = data.getParcelableExtra("ATTACHEDIMAGEURI");
            if (changedUri != null) {
                if (DialogUtils.isDriveId(changedUri.toString())) {
                    changedImagePath = changedUri.toString();
                    setAudioFieldText(changedImagePath);
                }
                else
                {
                    changedImagePath = resolveFilePath(changedUri);
                    setAudioFieldText(changedImagePath);
                }
            }
        }
    }

    private void readAttachmentResult(int requestCode, int resultCode, Intent data) {
        // PDF results use the ATTACHEDPDFURI extra and image results ATTACHEDIMAGEURI; the website
        // extra is read for both and may be null.
        changedUri = data.getParcelableExtra(requestCode == 1023 ? "ATTACHEDPDFURI" : "ATTACHEDIMAGEURI");
        websiteUrl = data.getStringExtra("ATTACHEDWEBSITE");
        if (changedUri != null) {
            String title = data.getStringExtra("ATTACHEDIMAGETITLE");
            // The picker's title fills the title field only while the user has left it empty.
            if (title != null && !title.equals("") &&
                    titleField != null && titleField.getText().toString().equals(""))
                titleField.setText(title);

            // A Drive id needs no lookup and is shown at once; any other URI is resolved and left
            // for refreshAttachment to display.
            if (DialogUtils.isDriveId(changedUri.toString())) {
                changedPath = changedUri.toString();
                setDisplayPath(changedPath, true);
            }
            else
                changedPath = resolveFilePath(changedUri);
        } else
            if (changedUri == null) clearAttachment();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key here is read back in restoreState; URIs are only written when set, so a missing
        // key restores them as null.
        outState.putBoolean("ATTPD", awaitingResult);
        if (selectedUri != null)
            outState.putParcelable("SELIU", selectedUri);
        if (changedUri != null)
            outState.putParcelable("CHGIU", changedUri);
        outState.putString("SELIP", selectedPath);
        outState.putBoolean("ICHG",imageChanged);
        outState.putBoolean("ISCHG",attachmentChanged);
        outState.putString("CHGP", changedPath);
        outState.putString("SCHGP", changedImagePath);
		outState.putString("PDFURL", websiteUrl);
        if (cameraUri != null)
            outState.putParcelable("CAMD", cameraUri);
    }

    /**
     * Looks up a usable path for a content or file URI. It tries the MediaStore DATA column first.
     * If that fails, it accepts a file: URI whose file exists, or a content: URI, and returns the
     * URI string unchanged. gotPath stays true while nothing has been found. In that case the whole
     * attachment is cleared, a toast is shown and null is returned, so callers must handle null.
     */
    public String resolveFilePath(Uri pdfUri) {
        final String[] projection = {MediaStore.Images.Media.DATA};
        boolean gotPath = true;
        Cursor cursor;
        try {
            // Any failure of the query, such as a provider without a DATA column, drops to the
            // URI-scheme checks below.
            cursor = getActivity().managedQuery(pdfUri, projection, null, null,
                    null);
        } catch (Exception e) {
            cursor = null;
        }
        String returnValue = null;
        if (cursor != null) {
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (cursor.moveToFirst()) {
                returnValue = cursor.getString(column_index);
                // A row with a null path keeps gotPath true so the scheme checks still run.
                gotPath = returnValue == null;
            }
        }
        if (gotPath) {
            URI uri = null;
            try {
                uri = new URI(pdfUri.toString());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (uri != null && uri.getScheme() != null) {
                // A file URI is accepted only when the file exists; a missing file ends in the
                // clear-and-toast branch.
                if (uri.getScheme().equals("file")) { // direct file name
                    File file = new File(uri);
                    if (file.exists()) {
                        gotPath = false;
                        returnValue = pdfUri.toString();
                    }
                } else if (uri.getScheme().equals("content")) { // a document, opened through the content resolver
                    gotPath = false;
                    returnValue = pdfUri.toString();
                }
            }
        }
        if (gotPath) {
			clearAttachment();
            DialogUtils.showShortToast(appContext,getResources().getString(R.string.missing_attachment_cleared_notification));
	    }
        return returnValue;
    }

    /**
     * Follows the same steps and returns the same results as resolveFilePath; setSelectedPath uses
     * this one for PDFs (1023) and resolveFilePath for images and audio.
     */
    public String resolveMediaPath(Uri pdfUri) {
		final String[] projection = {MediaStore.Images.Media.DATA};
		boolean gotPath = true;
		Cursor cursor;
		try {
			cursor = getActivity().managedQuery(pdfUri, projection, null, null,
					null);
		} catch (Exception e) {
			cursor = null;
		}
		String returnValue = null;
		if (cursor != null) {
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst()) {
		        returnValue = cursor.getString(column_index);
				// A provider that gives no file path leaves the address to be read below
				gotPath = returnValue == null;
			}
		}
		if (gotPath) {
			URI uri = null;
			try {
				uri = new URI(pdfUri.toString());
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			// Only file and content schemes are accepted; any other scheme, or a string that URI
			// cannot parse, leaves gotPath true.
			if (uri != null && uri.getScheme() != null) {
				if (uri.getScheme().equals("file")) { // direct file name
					File file = new File(uri);
					if (file.exists()) {
						gotPath = false;
						returnValue = pdfUri.toString();
					}
				} else if (uri.getScheme().equals("content")) { // a document picked through the content resolver
					gotPath = false;
					returnValue = pdfUri.toString();
				}
			}
		}
		// When no path was found, clearing resets both the selected and the changed attachment
		// before the toast.
		if (gotPath) {
			clearAttachment();
			DialogUtils.showShortToast(appContext,getResources().getString(R.string.missing_attachment_cleared_notification));
		}
		return returnValue;
    }

    /**
     * Empties both the stored and the picked attachment and sets imageChanged, so the removal
     * counts as unsaved and bindItem writes it.
     */
    public void clearAttachment() {
		clearFields2();
		setDisplayPath("",false);
		selectedPath = "";
		selectedUri = null;
		changedPath = "";
		changedUri = null;
        imageChanged = true;
    }

	protected void setDisplayPath(String path, boolean local) {
        if (path.equals(""))
            nameField.setText("");
        else
            if (local)
                nameField.setText(path.length() > 10 ? path.substring(0, 9) : path);
            else
                nameField.setText(Uri.parse(path).getLastPathSegment());
		pathField.setText(path);
	}

	protected void setAudioFieldText(String path)
	{
        audioField.setText(path);
	}

	/**
	 * Returns the same file name on every call, so each camera photo replaces the last; mkdirs
	 * creates the folder if needed.
	 */
	protected java.io.File getImageFile() {
		// the shared Pictures folder, where an app may still write a file for the gallery (SDK 29 and later)
		String filepath = MMManageAttachments.useInternalStorage ? getActivity().getFilesDir().toString() : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
		new java.io.File(filepath).mkdirs();
		java.io.File file = new java.io.File(filepath, "mab_image." + getResources().getString(R.string.mab_std_file_extension_jpg));

		return file;
	}

    /**
     * Joins a prefix chosen by type, the current time as two-digit year, month and day, a hyphen,
     * then hours, minutes and seconds, and the extension for the MIME type. An unknown type gives
     * no prefix; a MIME type without a known extension makes the extension the text "null".
     */
    public String buildFileName(int type, String mime) {
        String ext;
        String prefix= "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd-HHmmss");

        switch (type)
        {
            case 2:
                prefix="Photo-";
                break;
            case 4:
                prefix="Draw-";
                break;
            case 3:
                prefix="Video-";
                break;
            case 1:
                prefix="Recording-";
                break;
        }
        ext = android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
        return prefix + sdf.format(new Date()) + "." + ext;
    }

	private void clearPreview() {
		clearFields2();
		setDisplayPath("",false);
	}

	protected void resetPreview() {
        clearFields2();
        setDisplayPath("", false);
    }

	/**
	 * A recycled bitmap is skipped; a shown one is marked as owned so recycleBitmap may free it
	 * later.
	 */
	public void showBitmap(Bitmap rotatedBitmap) {
		if (!rotatedBitmap.isRecycled())
		{ attachImage.setImageBitmap(rotatedBitmap);
			bitmapNotOwned = false;
			AppUtils.setImageBlank(attachImage,false);
		}
	}

	abstract void clearFields2();

	/**
	 * The bitmap is decoded at getThumbSize; a null result or an IOException clears the preview
	 * instead.
	 */
	protected void loadAttachment(String attachFile, Uri uri) {
        Bitmap rotatedBitmap;
		
		try {
			rotatedBitmap = DialogUtils.loadBitmapFromUri(appContext, uri, getThumbSize(), true);
			if (rotatedBitmap != null) {
				showBitmap(rotatedBitmap);
				setDisplayPath(attachFile,false);
			}
			else
				clearPreview();
		} catch (IOException e) {
			e.printStackTrace();
			clearPreview();
		}
	}

	@Override
    public void clearFields() {
    	super.clearFields();
    	clearAttachment();
        imageChanged = false;
        attachmentChanged = false;
    }

    @Override
    public boolean hasUnsavedChanges() {
    	return super.hasUnsavedChanges() || imageChanged || attachmentChanged;
    }

	@Override
	public void bindListeners() {
		super.bindListeners();

		if (toolbarButton != null) {
			toolbarButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearSelection();
				}
			});
		}
        if (openAttachmentButton != null)
            openAttachmentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // With an audio kind that has an image mode of 1, the button opens the audio's
                    // image from audioField; otherwise it opens selectedPath.
                    String audio = hasAttachmentType() && getImageMode() == 1 ? audioField.getText().toString() : selectedPath;
                    AppUtils.openAttachment(getActivity(), audio);
                }
            });
	}

	/**
	 * In image mode 1 this removes only the audio's image; an empty, non-null changedUri then
	 * differs from selectedUri, so checkChangedFlag reports a change and bindItem writes an empty
	 * image. Otherwise only image kinds (1002) are cleared, with selectedUri set to an empty URI
	 * that bindItem writes as "".
	 */
	private void clearSelection() {
        if (hasAttachmentType() && getImageMode() == 1) {
            audioField.setText("");
            changedImagePath = "";
            attachmentChanged = true;
            driveAudioPath = "";
            changedImagePath = "";
            changedUri = Uri.parse("");
            onCleared();
        } else if (updateBuyButton() == 1002){
            pathField.setText("");
            nameField.setText("");
            imageChanged = true;
            selectedPath = "";
            selectedUri = Uri.parse("");
            clearFields2();
        }
	}

	@Override
	public void openAttachmentPicker() {
        super.openAttachmentPicker();
        startAttachmentActivity(updateBuyButton(), getCurrentPath());
	}

    private void startAttachmentActivity(final int activityId, String oldPath) {
        // Does nothing while the item is locked. The busy state is only set when saving on exit is
        // enabled, and onActivityResult ends it.
        if (!lockedFlag) {
        	boolean backUp = !isSaveDisabled() && AppUtils.isSaveOnExitEnabled(getArguments());
			if (backUp) setBusy(true);
            awaitingResult = true;
            Intent intent = new Intent(getActivity(), MabActivityAttachments.class);
            String title = "";
			intent.putExtra("ROWID", (int) itemId);
            intent.putExtra("MINIAPPID", miniAppId);
            // Requires the hosting activity to be a MabDriveRootSherlockActivity.
            intent.putExtra("EX_LT_THM_OVRIDE", ((MabDriveRootSherlockActivity) getActivity()).isLightTheme() ? ListEngineConfig.MODE_FIRST : ListEngineConfig.MODE_SECOND);
            intent.putExtra("SAVEONEXIT", backUp);
            // The request code doubles as the kind, so onActivityResult can switch on it; each
            // kind passes the old path under its own key and its own EXTRAATTACHTYPE.
            switch (activityId) {
                case 1002:
                    title = getString(R.string.mab_general_select_image);
                    intent.putExtra("IMAGEURI", oldPath);
                    intent.putExtra("EXTRAATTACHTYPE", 1);
                    break;
                case 1004:
                    prepareAudio();
                    title = getString(R.string.audio_selector_heading);
                    intent.putExtra("AUDIOPATH", oldPath);
                    intent.putExtra("EXTRAATTACHTYPE", 3);
                    if (getImageMode() == 1) intent.putExtra("IMAGEURI", audioField.getText().toString());
                    break;
                case 1023:
                    title = getString(R.string.mab_general_select_pdf);
                    intent.putExtra("PDFURI", oldPath);
                    intent.putExtra("EXTRAATTACHTYPE", 6);
                    break;
            }
            intent.putExtra("EXTRA2NDATTACHTYPE", getImageMode());
            intent.putExtra("ITEMTITLE", title);
            startActivityForResult(intent, activityId);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            // Resetting the count lets the next empty refresh decide on auto-opening from
            // awaitingResult alone.
            attachCountdown = 0;
        }
    }

    void prepareAudio() {}

    /**
     * For audio, changedPath "a.mp3" with selectedPath "b.mp3" counts as changed, while an empty
     * changedPath does not; images and PDFs compare changedUri with selectedUri. Any other kind
     * gives false. The result overwrites imageChanged, lowering it as well as raising it.
     */
    protected boolean isAttachmentChanged() {
        final int id = updateBuyButton();
        boolean changed = false;
        switch (id) {
            case 1004:
                changed = changedPath != null && !changedPath.equals("") &&
                        !changedPath.equals(selectedPath);
                break;
            case 1023:
            case 1002:
                changed = changedUri != null && !changedUri.equals(selectedUri);
                break;
        }

        imageChanged = changed;
        return changed;
    }

    /**
     * Only raises attachmentChanged, and only in image mode 1 when the picked image URI differs
     * from the stored one; lowering happens in bindItem and clearFields.
     */
    protected boolean checkChangedFlag() {

        if (getImageMode() == 1) {
            if (changedUri != null && !changedUri.equals(selectedUri))
                attachmentChanged = true;
        }
        return attachmentChanged;
    }

    int getImageMode() {
        return 0;
    }

    /**
     * For audio with appendPrefix true the audio's image URI is returned in mode 1 and ""
     * otherwise; without it, changedPath is returned and may be null. Images and PDFs return
     * changedUri as text, or "" when it is null.
     */
    protected String getAttachmentPath(boolean appendPrefix) {
        String result = "";
        final int id = updateBuyButton();
        switch (id) {
            case 1004:
                if (appendPrefix) {
                    if (getImageMode() == 1) {
                        if (changedUri != null) result = changedUri.toString();
                    } else
                        result = "";
                } else
                    result = changedPath;
                break;
            case 1023:
            case 1002:
                if (changedUri != null) result = changedUri.toString();
                break;
        }
        return result;
    }

	/**
	 * For audio, changed true treats the argument as a URI and stores its Drive id or resolved
	 * path in driveAudioPath, while changed false stores the raw text in selectedPath. Images and
	 * PDFs parse the argument and keep Drive ids; other paths are resolved and may become null
	 * after clearing.
	 */
	protected void setSelectedPath(String attachment, boolean changed) {
        final int id = updateBuyButton();
        switch (id) {
            case 1004:
                if (changed) {
                    selectedUri = Uri.parse(attachment);
                    driveAudioPath = DialogUtils.isDriveId(selectedUri.toString()) ? selectedUri.toString() : resolveFilePath(selectedUri);
                }
                else
                    selectedPath = attachment;
                break;
            case 1023:
                selectedUri = Uri.parse(attachment);
                selectedPath = DialogUtils.isDriveId(selectedUri.toString()) ? selectedUri.toString() : resolveMediaPath(selectedUri);
                break;
            case 1002:
                selectedUri = Uri.parse(attachment);
                selectedPath = DialogUtils.isDriveId(selectedUri.toString()) ? selectedUri.toString() : resolveFilePath(selectedUri);
                break;
        }
	}

    void onCleared() {
    }

    @Override
    String getTitle2() {
        // Order of preference: a typed title, the last segment of driveId, of selectedPath, then
        // of the audio path for audio items; a URI with no segments yields "".
        if (titleField != null && !titleField.getText().toString().equals(""))
            return titleField.getText().toString();
        String fallback = "";
        String name = "";
        if (driveId != null && !driveId.equals(""))
            name = Uri.parse(driveId).getLastPathSegment();
        else if (selectedPath != null && !selectedPath.equals(""))
            name = Uri.parse(selectedPath).getLastPathSegment();
        else if (updateBuyButton() == 1004)
            name = Uri.parse(getAudioPath()).getLastPathSegment();
        return name != null ? name : fallback;
    }

	public String getAudioPath() {
		return "";
	}

	abstract int getSourceId();

	private String getCloudFragTag() {
        // The module id keeps each module's cloud fragment under its own tag in the child fragment
        // manager.
        return "CLOUDPROCESSFRAGTAG" + moduleId;
    }

	private void refreshAttachment(Bundle savedInstanceState) {
		// Skipped while the activity is finishing, since the steps below may add fragments or
		// start downloads.
		if (!getActivity().isFinishing()) {
			String path;

			// After recreation the restored imageChanged decides; otherwise isAttachmentChanged
			// compares picked and stored and updates imageChanged as a side effect.
			if (savedInstanceState != null ? !imageChanged : !isAttachmentChanged()) {
				path = getCurrentPath();
				// An empty attachment may open the picker on its own, subject to canAutoSelect,
				// awaitingResult and attachCountdown.
				if (path == null || path.equals("")) {
					setDisplayPath("",false);
					if (canAutoSelect()) {
						if (!awaitingResult) {
							if (attachCountdown <= 0)
								openAttachmentPicker();
							else
								attachCountdown--;
						} else
							attachCountdown--;
					}
				}
				else
					setDisplayPath(path, DialogUtils.isDriveId(path));
			}
			else
			{
                // A changed attachment shows the picked path, which for audio is changedPath.
                path = getAttachmentPath(false);
                setDisplayPath(path, DialogUtils.isDriveId(path));
            }

            // Only an attachment shown in the path field is resolved; setSelectedPath with false
            // stores audio text as given and resolves images and PDFs.
            if (!pathField.getText().toString().equals(""))
            {
                setSelectedPath(path,false);

                // A Drive file while the cloud is not ready is loaded from the cache or fetched
                // through MediaCloudFragment.
                if (selectedPath != null && !selectedPath.equals("") &&
                        DialogUtils.isDriveId(selectedPath) && !isCloudReady()) {

                    String resIdentifier = DialogUtils.driveBaseName(selectedPath);
                    HashMap<String, IntStringPair> cache = AppPrefs.getInstance().getCache();
                    boolean cached = cache.containsKey(resIdentifier);
                    // A cache entry only counts when its code is none of 5, 0 or 4.
                    cached = cached && cache.get(resIdentifier).code != 5 &&
                            cache.get(resIdentifier).code != 0 &&
                            cache.get(resIdentifier).code != 4;
                    // Not cached: the container is added to the root layout and the cloud fragment
                    // is shown as a dialog or placed in the container, matching how this fragment
                    // itself is shown.
                    if (!cached) {
                        setCloudVisible(true);

                        Bundle args = new Bundle();
                        DialogFragment cloudFragment = new MediaCloudFragment();

                        args.putString(MediaCloudFragment.resIdArg, resIdentifier);
                        args.putInt(MediaCloudFragment.uploadTypeArg, getSourceId());
                        args.putString(MediaCloudFragment.fileNameArg, selectedPath);

                        cloudFragment.setArguments(args);
                        cloudFragment.setShowsDialog(getShowsDialog());
                        if (getShowsDialog())
                            cloudFragment.show(getChildFragmentManager(), getCloudFragTag());
                        else
                            this.getChildFragmentManager().beginTransaction().replace(getCloudContainer().getId(), cloudFragment, getCloudFragTag()).commitAllowingStateLoss();

                    } else {

                        // Cached: progress is shown and FileDownloadTask reports back through
                        // onDownloadComplete or onDownloadError, but only when isLoadAllowed
                        // permits.
                        if (selectedPath != null) {
                            showProgress();
                            if (isLoadAllowed())
                                new FileDownloadTask(
                                        this,
                                        getSourceId(),
                                        getActivity(),
                                        null,
                                        null,
                                        resIdentifier,
                                        itemId,
                                        false,
                                        AppUtils.getFileExtension(selectedPath),
                                        false
                                ).execute();
                        }
                    }
                }
                else
                    if (selectedPath != null) {
                        // Reached for non-Drive or empty paths and for Drive paths when the cloud
                        // is ready; a null selectedPath, left by a failed resolve, clears the
                        // preview by kind instead.
                        if (DialogUtils.isDriveId(selectedPath) && isCloudReady())
                            showProgress();
                        else
                            hideProgress();
                    }
                    else
                        clearAttachmentByType();
            }
        }
    }

    /**
     * Chooses the clearing routine for the kind; other kinds are left as they are.
     */
    private void clearAttachmentByType() {
        int id = updateBuyButton();
        switch (id) {
            case 1002:
                clearPreview();
                break;
            case 1004:
                clearAudioPreview();
                break;
            case 1023:
                resetPreview();
                break;
        }
    }

    @Override
    void populateFields(ListDatabase document, Bundle savedInstanceState) {

		super.populateFields(document, savedInstanceState);

		// The thumbnail is updated before refreshAttachment, which may change selectedPath and
		// driveAudioPath.
		updateThumbnail(document, savedInstanceState);

        int formatId = updateBuyButton();
        switch (formatId) {
            case 1004:
                // An unchanged item's track is its stored one, which getCurrentPath reads as the changed path.
                if (!imageChanged && listItems.size() > 0 && listItems.get(0).getAudioFile() != null)
                    changedPath = selectedPath = listItems.get(0).getAudioFile();
                refreshAttachment(savedInstanceState);
                break;
			case 1002:
			case 1023:
                refreshAttachment(savedInstanceState);
                break;
        }
	}

	/**
	 * Only applies when an image mode is set. Without a document, after a pick, the change flag is
	 * checked unless state was restored, and the audio's image in audioField is loaded. With a
	 * document, a changed image is loaded from changedUri, while an unchanged one is read from the
	 * database, put in audioField and loaded, all at size 400.
	 */
	void updateThumbnail(ListDatabase document, Bundle savedInstanceState) {
		if (hasAttachmentType()) {
			if (document == null ) {
				if (savedInstanceState == null) checkChangedFlag();
				String audio = audioField.getText().toString();
				if (audio != null && !audio.equals("") && updateBuyButton() == 1004 && getImageMode() == 1) {
					AppUtils.loadImage(appContext,
							null,
							audio,
							400,
							thumbView,
							null,
							null,
							null,
							false,
							null,
							false,
							-1,
							true,
							null,
							false);
				}

            } else
            {
				boolean attachChanged;
				if (savedInstanceState != null)
					attachChanged = attachmentChanged;
				else
					attachChanged = checkChangedFlag();

				if (updateBuyButton() == 1004 && getImageMode() == 1) {
					if (attachChanged)
					{
						String audio = getAttachmentPath(true);
						AppUtils.loadImage(appContext,
								null,
								audio,
								400,
								thumbView,
								null,
								null,
								null,
								false,
								null,
								false,
								-1,
								true,
								null,
								false);
					}
					else
					{
						String audio = document.getMediaImageFile((int) itemId);
						setAudioFieldText(audio);
						AppUtils.loadImage(appContext,
								null,
								audio,
								400,
								thumbView,
								null,
								null,
								null,
								false,
								null,
								false,
								-1,
								true,
								null,
								false);
					}
				}
			}
		}
	}

    @Override
	void bindItem(ListDatabase document, long rowId) {
		// Nothing is written unless a change flag is set; lowering both flags afterwards lets
		// hasUnsavedChanges fall back to the base class.
		if (imageChanged || attachmentChanged) {
            int id = updateBuyButton();
			switch (id) {
				case 1002:
					// Images write selectedUri as text, or "" when it is null.
					document.updateListItemImage((int) rowId, selectedUri != null ? selectedUri.toString() : "");
					break;
				case 1023:
					document.updateListItemWebsite((int) rowId, websiteUrl);
					break;
                case 1004:
                    document.updateListItemAudio((int) rowId, getAudioPath());
                    // Audio writes its path from getAudioPath, and in image mode 1 also the picked
                    // image URI.
                    if (getImageMode() == 1 && changedUri != null)
                    {
                        document.updateListItemImage((int) rowId, changedUri.toString());
                    }
                    break;
			}
			imageChanged = false;
			attachmentChanged = false;
		}
	}

    /**
     * Uses the larger side of the image view, falling back to getView() while the image view has no
     * height yet. A 300x200 view gives 300. It returns 500 when nothing has been measured.
     */
    public int getThumbSize() {
        if (attachImage != null) {
            View view = attachImage.getHeight() == 0 ? getView() : attachImage;
            if (view != null) {
                // A positive sum means at least one side has been measured.
                int max = view.getHeight() + view.getWidth();
                if (max > 0)
                    return Math.max(view.getHeight(), view.getWidth());
            }
        }
        return 500;
    }

    /**
     * Auto-opening needs it not suppressed, no busy state, and an editable screen.
     */
    public boolean canAutoSelect() {
        return !autoSelectSuppressed && !isBusy() && canEdit(false);
    }

	abstract boolean isLoadAllowed();

	abstract void showProgress();

	abstract void hideProgress();

	@Override
	public boolean usesCloud() {
		return true;
	}

	/**
	 * Ignored when detached or when no URI came back; hiding the cloud container also removes the
	 * cloud fragment.
	 */
	@Override
	public void onFileChosen(final int requestCode, final String path, final Uri uri, String driveIdentifier) {
		if (getActivity() != null && uri != null) {
			setCloudVisible(false);
			handleCloudResult(requestCode, path, uri, driveIdentifier);
		}
	}

	/**
	 * A returned Drive id is kept for titles and shown. Request codes 1, 2 and 4, and 14 match the
	 * page ids of onDownloadComplete: code 1 shows the audio preview, 2 and 4 load an image, and
	 * 14 goes to onImageLoaded, while a null path clears the matching preview.
	 */
	private void handleCloudResult(int requestCode, String path, final Uri uri, String returnDriveId) {
		if (!(returnDriveId == null || returnDriveId.equals(""))) {
			driveId = returnDriveId;
			setDisplayName(driveId);
		}
        switch (requestCode) {
			case 1:
				if (path != null) {
                    showAudioPreview();
					showProgress();
                }
				else
					clearAudioPreview();
				break;
			case 2:
		    case 4:
				if (path != null)
                    loadAttachment(path,uri);
				else
					clearPreview();
				break;
            case 14:
                if (path != null)
                    onImageLoaded(path, uri);
                else
                    resetPreview();
                break;
        }
		// A null path ends the cloud flow, so the fragment under the cloud tag is removed; any
		// exception from the removal is printed and ignored.
		if (path == null)
		{
			try {
				getChildFragmentManager().beginTransaction().remove(getChildFragmentManager().findFragmentByTag(getCloudFragTag())).commit();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

    protected void onImageLoaded(String mediaFile, Uri uri) {
    }

    /**
     * Shows the speaker icon and puts selectedPath into the path field.
     */
    private void showAudioPreview() {
		if (audioThumb != null)
			audioThumb.setImageResource(R.drawable.loudspeaker);
        pathField.setText(selectedPath);
		DialogUtils.isDriveId(selectedPath);
    }

	/**
	 * Clears the audio's fields and selectedPath but leaves changedPath and the URIs alone.
	 */
	private void clearAudioPreview() {
		clearFields2();
		nameField.setText("");
		pathField.setText("");
		selectedPath = "";
	}

    /**
     * The id 1 is what refreshAttachment hands to replace, so the cloud fragment lands in this
     * view; it fills its parent and is centred with a transparent background.
     */
    LinearLayout getCloudContainer() {
        if (cloudContainer == null) {
            cloudContainer = new LinearLayout(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            cloudContainer.setLayoutParams(params);
            cloudContainer.setTag("CLOUDCONTAINER");
            cloudContainer.setBackgroundColor(getResources().getColor(R.color.transparent));
            cloudContainer.setId(1);
        }
        return cloudContainer;
    }

    /**
     * The old container is always removed and forgotten, so showing adds a fresh one. Hiding also
     * removes the cloud fragment and runs pending transactions so it is gone at once; an
     * IllegalStateException, as after state has been saved, is printed and ignored.
     */
    void setCloudVisible(boolean visible){
        contentLayout.removeView(cloudContainer);
        cloudContainer = null;
        if (visible) {
            contentLayout.addView(getCloudContainer());
        } else {
            Fragment currentFragment = getChildFragmentManager().findFragmentByTag(getCloudFragTag());
            if (currentFragment != null) {
                try {
                    getChildFragmentManager().beginTransaction().remove(currentFragment).commit();
                    getChildFragmentManager().executePendingTransactions();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

	/**
	 * getImageMode returns 0 unless a subclass overrides it, so by default there is no second
	 * attachment type.
	 */
	boolean hasAttachmentType() {
		return getImageMode() != 0;
	}

	@Override
	public void onDownloadComplete(int pageId, String displayName, String name, String mediaPath, String driveId, boolean cache, int code) {

		// A page-2 download for audio in image mode 1 is the audio's image, so only its Drive URI
		// and driveAudioPath are recorded and no preview is loaded.
		boolean hasType = pageId == 2 && updateBuyButton() == 1004 && getImageMode() == 1;
		if (!hasType) {

			if (getActivity() != null) {
				this.driveId = driveId;
				setDisplayName(driveId);
				switch (pageId) {
					case 2:
					case 4:
					case 14:
						// The Drive URI is the prefix string plus the downloaded name, and the
						// local copy is read from the cache folder under that same name.
						selectedUri = Uri.parse(getResources().getString(R.string.google_driveid_prefix) + name);
						selectedPath = DialogUtils.driveFileName(selectedUri.toString());
						Uri attachedUri = AppUtils.toFileUri(AppUtils.getCacheFolder((Context) getActivity(), false) + name);

						if (pageId == 14) {

							onImageLoaded(selectedPath, attachedUri);

						} else {
							loadAttachment(selectedPath, attachedUri);
						}
						break;
					// Audio downloads only record the file name and load no preview.
					case 1:
						selectedPath = DialogUtils.driveFileName(Uri.parse(getResources().getString(R.string.google_driveid_prefix) + name).toString());
						break;
				}
			}
		}
		else
		{
			selectedUri = Uri.parse(getResources().getString(R.string.google_driveid_prefix) + name);
            driveAudioPath = DialogUtils.driveFileName(selectedUri.toString());
		}
	}

    @Override
	void restoreState(Bundle savedInstanceState) {
		// Mirrors the keys written by onSaveInstanceState; missing URI keys restore as null.
		awaitingResult = savedInstanceState.getBoolean("ATTPD", false);
        selectedUri = savedInstanceState.getParcelable("SELIU");
        selectedPath = savedInstanceState.getString("SELIP");
        changedUri = savedInstanceState.getParcelable("CHGIU");
        changedImagePath = savedInstanceState.getString("SCHGP");
        changedPath = savedInstanceState.getString("CHGP");
        cameraUri = savedInstanceState.getParcelable("CAMD");
		websiteUrl = savedInstanceState.getString("PDFURL");
        imageChanged = savedInstanceState.getBoolean("ICHG");
        attachmentChanged = savedInstanceState.getBoolean("ISCHG");
	}

	/**
	 * Defaults to false, so isCloudReady is false and refreshAttachment sends Drive paths through
	 * the cache check.
	 */
	boolean isCloudEnabled() {
		return false;
	}

	/**
	 * For a new item, or after a change, a new item uses populateTitle. An existing item with an
	 * attachment type uses the changed path. An unchanged existing item without one uses
	 * populateTitle, its stored attachment.
	 */
	protected String getCurrentPath() {
        String path = "";
        if (isNewItem() || imageChanged) {
            if (hasAttachmentType() && !isNewItem()) {
                path = getAttachmentPath(false);
            } else
                path = populateTitle();
        } else {
            if (hasAttachmentType())
                path = getAttachmentPath(false);
            else
                path = populateTitle();
        }
        return path;
    }

    @Override
    public void updateVisibility() {
        super.updateVisibility();
        setDisplayName(driveId);
        // The cloud controls are hidden on a read-only screen and shown again when editing is
        // allowed.
        if (!canEdit(false)) {
            if (cloudSection != null) cloudSection.setVisibility(View.GONE);
            if (cloudDetails != null) cloudDetails.setVisibility(View.GONE);
        }
        else if (cloudSection != null)
            cloudSection.setVisibility(View.VISIBLE);

        if (actionsContainer == null)
            return;
        // Assumes the actions container's first child is a LinearLayout; the container is hidden
        // when none of that layout's children is visible.
        LinearLayout layout = (LinearLayout) actionsContainer.getChildAt(0);
        boolean visible = false;
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            if (v.getVisibility() == View.VISIBLE) {
                visible = true;
                break;
            }
        }
        if (!visible)
            actionsContainer.setVisibility(View.GONE);
    }

    boolean isLollipop() {
        // LOLLIPOP is API level 21.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    void releaseViews() {
        // clear image controls
        try {
            prepareFiles();
            recycleBitmap();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.releaseViews();
    }

    private void recycleBitmap() {
        if (attachImage != null && AppUtils.isImageRecyclable(attachImage)) {
            BitmapDrawable trackBitmap = (BitmapDrawable) attachImage.getDrawable();
            // Only a bitmap this fragment placed through showBitmap is freed; its hash and, on API
            // 19 and later, its allocated size are written to the audit log first.
            if (!bitmapNotOwned && trackBitmap != null && trackBitmap.getBitmap() != null && !trackBitmap.getBitmap().isRecycled()) {
                AuditLog.logItem(
                        8,
                        0,
                        "(4)" + Integer.toHexString(trackBitmap.getBitmap().hashCode()) + " - " + (Build.VERSION.SDK_INT >= 19 ? trackBitmap.getBitmap().getAllocationByteCount() : ""),
                        false);
                trackBitmap.getBitmap().recycle();
                attachImage.setImageDrawable(null);
                attachImage = null;
                AppUtils.setImageBlank(attachImage, true);
            }
        }
    }

	void prepareFiles() throws IOException { }

    @Override
	public void onFileStatus(int status) {
		// A status report is handled as a request with no path, clearing the preview for that code
		// and removing the cloud fragment.
		handleCloudResult(status, null, null, "");
    }

	void scanMediaFile(File imageFile) {
		// Asks the media scanner to index the file so other apps can find it; the completion
		// callback does nothing.
		MediaScannerConnection.scanFile(getActivity(),
				new String[]{imageFile.toString()}, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
					}
				});
	}

	void prepareActivity(Activity activity, String path) throws IOException { }

    @Override
    void onItemsLoaded(ListItem listItem) {
    }

    @Override
	public void onDownloadError(int pageId, String displayName, int code, int responseCode) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			// canEdit(true) chooses between the detailed download error dialog and a long toast
			// with the file's display name.
			boolean loggedOut = canEdit(true);
			if (loggedOut)
				AppUtils.showDownloadError(getActivity(), displayName, code);
			else
				DialogUtils.showLongToast(getActivity(), displayName);
		}
	}

    protected boolean isCloudAllowed() {
        // Cloud loading needs no busy state and a screen that is not editable.
        return !isBusy() && !canEdit(false);
    }

    protected boolean canUseCloud() {
        return isCloudEnabled() && isCloudAllowed();
    }

    boolean isCloudReady() { return canUseCloud(); }

	@Override
	public void onPositive(String dialogTag, final int requestCode, long elementId) {
		// Both confirm-dialog answers are handed to AppUtils with the request code; the dialog tag
		// and element id are not used.
		AppUtils.handlePositive(getActivity(), requestCode);
	}

	@Override
	public void onNegative(String dialogTag, final int requestCode, long elementId) {
		AppUtils.handleNegative(getActivity(), requestCode);
	}

	void onAttachChanged(int value) {}

}
