// Stand-in for the renamed LicensesDialog classes: the served licence.
package main.java.de.psdev.licensesdialog.a;

import de.psdev.licensesdialog.licenses.GnuGeneralPublicLicense30;

import main.java.de.psdev.licensesdialog.licenses.License;

public class f extends GnuGeneralPublicLicense30 implements License {
}
