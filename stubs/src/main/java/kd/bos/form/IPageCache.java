// Stand-in for the host platform: the page cache of an open form, handed in by the host.
package kd.bos.form;

public interface IPageCache {

    void put(String key, String value);
}
