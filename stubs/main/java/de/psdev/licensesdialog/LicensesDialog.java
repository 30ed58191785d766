// Stand-in for the renamed LicensesDialog classes: hands on to the served de.psdev.licensesdialog.
package main.java.de.psdev.licensesdialog;

import android.content.Context;

import main.java.de.psdev.licensesdialog.model.Notice;

public class LicensesDialog {
	private final de.psdev.licensesdialog.LicensesDialog dialog;

	private LicensesDialog(de.psdev.licensesdialog.LicensesDialog dialog) {
		this.dialog = dialog;
	}

	public void b() {
		dialog.show();
	}

	public static class Builder {
		private final de.psdev.licensesdialog.LicensesDialog.Builder builder;

		public Builder(Context context) {
			builder = new de.psdev.licensesdialog.LicensesDialog.Builder(context);
		}

		public Builder setNotices(Notice notice) {
			builder.setNotices(notice);
			return this;
		}

		public LicensesDialog build() {
			return new LicensesDialog(builder.build());
		}
	}
}
