/*
 * Mutable bean for one search hit, holding a numeric type, an id, a name and a path. It can be
 * built with setters or with the all-fields constructor.
 */
package cn.net.calladex.edi.api;

public class SearchResult {

    private int type;

    /**
     * The id is a boxed Long so it can be null, while type defaults to 0.
     */
    private Long id;

    private String name;

    private String path;

    public SearchResult() {}

    public SearchResult(int type, Long id, String name, String path) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Prints all four fields and puts name and path in single quotes.
     */
    @Override
    public String toString() {
        return "SearchResult{" +
                "type=" + type +
                ", id=" + id +
                ", name='" + name + '\'' +
                ", path='" + path + '\'' +
                '}';
    }
}
