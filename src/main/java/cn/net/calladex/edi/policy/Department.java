/*
 * Bean holding a single boxed department id, null until set.
 */
package cn.net.calladex.edi.policy;

public class Department {

    private Long id;

    public Department() {}

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
