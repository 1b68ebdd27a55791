// Stands in for profileinstaller's ProfileInstaller.DiagnosticsCallback, which CompatWrapper implements.
package unnamed;

public interface DiagnosticsListener {
    void logCompressedProfile();

    void setResult(int code, Object error);
}
