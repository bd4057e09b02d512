package uk.co.tellefen.listengine;

import com.catalistapp.mab.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Hard-coded display name overrides for specific objects, keyed by their identifier.
 */
public final class NameOverrides
{

    /**
     * Filled once when the class is first loaded, so the translated name follows the locale at
     * that moment and is not refreshed if the locale changes later.
     */
    private static final Map<String, String> overrides = new HashMap<>();
    // Define some property overrides here:
    static
    {
        // User Poll Name comes from a translated resource:
        overrides.put( "4b530122-03dd-4f45-a050-de8fea7c937c",
                AppContextProvider.getAppContext()
                        .getResources()
                        .getString(
                                R.string.mab_cfg_user_poll_name
                        ));
    }

    /**
     * Look up any override for the supplied name. If found, return it wholesale. If not, return
     * the supplied (unchanged).
     *
     * @param name The object name to be checked
     *
     * @return Any replacement name from overrides, falling back to the original value supplied.
     */
    public static String resolveName( final String name )
    {
        // Names without an entry, including null, are returned unchanged.
        final String override = overrides.get( name );

        // Return the override if any, or else the original (unchanged).
        return override != null ? override : name;
    }
}
