/*
 * Empty subclass of the support FileProvider; all behavior is inherited.
 */
package future.quantumpaper.nphy12gx201.papergenerator;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
