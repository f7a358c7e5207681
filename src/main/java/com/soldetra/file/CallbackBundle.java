/*
 * A one-method callback interface that hands its receiver an Android Bundle.
 */
package com.soldetra.file;

import android.os.Bundle;

public interface CallbackBundle {
	public abstract void callback(Bundle bundle);
}
