// Stand-in: the platform's basedata form plug-in base.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBasePlugIn extends AbstractFormPlugin {
}
