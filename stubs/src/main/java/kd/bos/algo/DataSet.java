// Stand-in for the host platform: the rows a raw SQL query returned.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    @Override
    void close();
}
