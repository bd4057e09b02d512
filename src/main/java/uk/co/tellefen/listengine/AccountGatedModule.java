/*
 * Web page module that allows bookmarks only when MabUser.isAllowedTransition accepts the current
 * user's effective role.
 */
package uk.co.tellefen.listengine;

public class AccountGatedModule extends WebPageModule {
	
	@Override
	boolean isBookmarkEnabled() {
		
		return MabUser.isAllowedTransition( AppContextProvider.getInstance().getCurrentUser().getEffectiveRole(), 0 );
	}
}
