// Stand-in for the renamed LicensesDialog classes: the served licence.
package main.java.de.psdev.licensesdialog.a;

import de.psdev.licensesdialog.licenses.ApacheSoftwareLicense20;

import main.java.de.psdev.licensesdialog.licenses.License;

public class a_2 extends ApacheSoftwareLicense20 implements License {
}
