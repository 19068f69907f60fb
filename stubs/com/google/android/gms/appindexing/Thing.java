/*
 * Stand-in for Google App Indexing, which cannot be had here: only the members SuecaMain calls.
 * Nothing is indexed.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {
	public static class Builder {
		/**
		 * Name and URL are ignored here, unlike App Indexing, whose built Thing carries them.
		 */
		public Builder setName(String name) {
			return this;
		}

		public Builder setUrl(Uri url) {
			return this;
		}

		public Thing build() {
			return new Thing();
		}
	}
}
