package fontrequest;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

/**
 * Queries the font provider named in a request.
 */
abstract class FontProvider {

	/**
	 * @throws PackageManager.NameNotFoundException when the provider package is not installed
	 */
	static FontsContractCompat.FontFamilyResult getFontFamilyResult(final Context context,
			final FontRequest request, final CancellationSignal cancellationSignal)
			throws PackageManager.NameNotFoundException {
		return FontsContractCompat.fetchFonts(context, cancellationSignal, request);
	}
}
