/*
 * Checks the resource ids against R. For each nested type of R and each of its fields, the
 * resource that the runtime resolves by that name must have the same id as the R constant and must
 * resolve back to the same qualified name.
 */
package com.soldetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.soldetra.activity.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The committed R.java is the only R: every resource that res/ defines must carry the id R.java gives it. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

	@Test
	public void everyDefinedResourceHasTheIdOfRJava() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int defined = 0;
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field f : type.getFields()) {
				// getIdentifier returns 0 for names that res/ doesn't define, so those fields are
				// skipped instead of failed.
				int id = res.getIdentifier(f.getName(), type.getSimpleName(), "com.soldetra.activity");
				if (id != 0) {
					assertEquals(type.getSimpleName() + "/" + f.getName(), f.getInt(null), id);
					assertEquals("com.soldetra.activity:" + type.getSimpleName() + "/" + f.getName(),
							res.getResourceName(id));
					defined++;
				}
			}
		}
		// More than 100 matches keeps the test from passing with nothing checked, as it would if
		// the package name found no resources.
		assertTrue(defined > 100);
	}
}
