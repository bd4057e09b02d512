/*
 * A module fragment with a visible title that binds no views or listeners.
 */
package uk.co.tellefen.listengine;

public class NoOpModuleFragment
		  extends BaseModuleFragment
{
	@Override
	public boolean isTitleHidden()
	{
		return false;
	}

	@Override
	public void bindViews()
	{
	}

	@Override
	public void bindListeners()
	{
	}
}
