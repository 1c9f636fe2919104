// Stand-in for the host platform: a form plug-in, handed in by the host (the callbacks it receives are the host's business).
package kd.bos.form.plugin;

public interface IFormPlugin {
}
