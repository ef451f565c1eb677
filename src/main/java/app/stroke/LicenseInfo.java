package app.stroke;

public abstract class LicenseInfo extends app.plugin.AddOn {
}
