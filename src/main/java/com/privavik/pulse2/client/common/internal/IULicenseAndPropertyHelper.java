package com.privavik.pulse2.client.common.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.equinox.internal.p2.metadata.InstallableUnit;
import org.eclipse.equinox.p2.metadata.ICopyright;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;

public class IULicenseAndPropertyHelper
{
	private static final Locale DEFAULT_LOCALE = new Locale( "df", "LT" );

	public static String getIUProperty( IInstallableUnit iu, String key,
			Locale locale )
	{
		String value = iu.getProperty( key );
		// A value that is null, shorter than two characters (for example "%" alone) or not
		// starting with '%' is returned unchanged.
		if ( value == null
				|| value.length() <= 1 || value.charAt( 0 ) != '%' )
		{
			return value;
		}
		else
		{
			return getLocalizedIUProperty( iu, value.substring( 1 ), locale );
		}
	}

	public static ICopyright getCopyright( IInstallableUnit iu, Locale locale )
	{
		ICopyright license = iu.getCopyright();
		String value = null;
		if ( license != null )
		{
			value = license.getBody();
		}

		if ( value == null
				|| value.length() <= 1 || value.charAt( 0 ) != '%' )
		{
			return license;
		}
		else
		{
			value = getLocalizedIUProperty( iu, value.substring( 1 ), locale );
			return MetadataFactory.createCopyright( license.getLocation(),
					value );
		}
	}

	public static String getLocalizedIUProperty( IInstallableUnit iu, String key,
			Locale locale )
	{
		// The key gets the locale as a prefix, for example "de_CH" and "license" give
		// "de_CH.license".
		String keyWithLocale = makeLocalizedKey( key, locale.toString() );

		String value = null;
		if( iu instanceof InstallableUnit )
		    value = ((InstallableUnit)iu).getLocalizedProperty(keyWithLocale);
		if( value==null )
		    value = iu.getProperty( keyWithLocale );
		if ( value != null )
			return value;

		// For de_CH this tries "de_CH", "de", then DEFAULT_LOCALE.toString(), taking the first
		// property found.
		List<String> locales = collectAllLocales( locale );
		for ( String localeString : locales )
		{
			value = iu.getProperty( makeLocalizedKey( key, localeString ) );
			if ( value != null )
			{
				return cacheResult(iu, keyWithLocale, value);
			}
		}
		// When nothing matches, the bare key (without '%') is returned and cached, so an
		// untranslated key shows up as its own text.
		return cacheResult(iu, keyWithLocale, key);
	}
	
	/**
	 * Stores the result under the exact-locale key, so the next call with the same locale returns
	 * it from getLocalizedProperty without walking the fallbacks.
	 */
	private static String cacheResult(IInstallableUnit iu, String keyWithLocale, String result) {
        if( iu instanceof InstallableUnit ) {
            ((InstallableUnit)iu).setLocalizedProperty(keyWithLocale, result);
        }
        return result;
	}

	private static List<String> collectAllLocales( Locale locale )
	{
		String localeString = locale.toString();
		List<String> locales = new ArrayList<String>( 4 );
		while ( true )
		{
			locales.add( localeString );
			// Each pass drops the last '_' segment, so "en_US_POSIX" yields "en_US_POSIX",
			// "en_US", "en".
			int nameSeparator = localeString.lastIndexOf( '_' );
			if ( nameSeparator == -1 )
				break;
			localeString = localeString.substring( 0, nameSeparator );
		}
		locales.add( DEFAULT_LOCALE.toString() );
		return locales;
	}

	private static String makeLocalizedKey( String key, String locale )
	{
		StringBuilder sb = new StringBuilder();
		sb.append( locale );
		sb.append( '.' );
		sb.append( key );
		return sb.toString();
	}
}
