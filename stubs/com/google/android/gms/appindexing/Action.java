/*
 * Stand-in for Google App Indexing, which cannot be had here: only the members SuecaMain calls.
 * Nothing is indexed.
 */
package com.google.android.gms.appindexing;

public class Action {
	public static final String TYPE_VIEW = "view";
	public static final String STATUS_TYPE_COMPLETED = "completed";

	public static class Builder {
		public Builder(String type) {
		}

		/**
		 * The builder here ignores its arguments, unlike App Indexing's, whose built Action
		 * carries them.
		 */
		public Builder setObject(Thing object) {
			return this;
		}

		public Builder setActionStatus(String status) {
			return this;
		}

		public Action build() {
			return new Action();
		}
	}
}
