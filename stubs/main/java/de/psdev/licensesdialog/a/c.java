// Stand-in for the renamed LicensesDialog classes: the served licence.
package main.java.de.psdev.licensesdialog.a;

import de.psdev.licensesdialog.licenses.BSD3ClauseLicense;

import main.java.de.psdev.licensesdialog.licenses.License;

public class c extends BSD3ClauseLicense implements License {
}
