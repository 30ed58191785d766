// Stand-in for the renamed LicensesDialog classes: hands on to the served de.psdev.licensesdialog.
package main.java.de.psdev.licensesdialog.model;

import main.java.de.psdev.licensesdialog.licenses.License;

public class Notice extends de.psdev.licensesdialog.model.Notice {
	public Notice(String name, String url, String copyright, License license) {
		super(name, url, copyright, (de.psdev.licensesdialog.licenses.License) license);
	}
}
