/*
 * Grants writer access for anyone on one Drive file in the background. doSync calls shareFile only
 * while connected and otherwise returns false, and onPreExecute shows a short toast unless the
 * sharing notice is turned off.
 */
package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

class ShareFileTask extends AsyncLoadTask<Void, Integer, Boolean>
{
	private String fileId = "";

	public ShareFileTask(String fileId)
	{
		super(null, true);
		this.fileId = fileId;
	}

	@Override
	protected Boolean doSync(Boolean... params)
	{
		Boolean success = false;

		if (syncOptions.isConnected())
		{
			success = syncOptions.shareFile(fileId, null, "writer", "anyone");
		}

		return success;
	}

	@Override
	protected void onPreExecute()
	{
		if (!AppUtils.isSharingNoticeDisabled(AppContextProvider.getAppContext()))
		{
			String msg = AppContextProvider.getAppContext().getResources().getString(R.string.mab_general_sharing_msg);
			DialogUtils.showShortToast(AppContextProvider.getAppContext(), msg);
		}
	}
}
