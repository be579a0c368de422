/*
 * Empty default-package class that takes all its behaviour from ScannerSfp.
 */
import ex.scanner.ScannerSfp;

public class Sfp extends ScannerSfp
{
}
