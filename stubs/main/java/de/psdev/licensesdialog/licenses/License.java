// Stand-in for the renamed LicensesDialog classes: marks a served de.psdev.licensesdialog licence.
package main.java.de.psdev.licensesdialog.licenses;

public interface License {
}
