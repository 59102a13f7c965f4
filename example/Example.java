/*
 * Creates the example user table, writes two users through the factory's DbAccessHelper, and
 * prints each one read back by id. The annotations map the User fields to t_example_user, with id
 * as the key.
 */
import com.dratanix.ecp.paas.core.das.dbas.DbAccessHelper;
import com.dratanix.ecp.paas.core.das.dbas.DbColumn;
import com.dratanix.ecp.paas.core.das.dbas.DbEntity;
import com.dratanix.ecp.paas.core.das.dbas.DbKey;
import com.dratanix.ecp.paas.impl.ServiceFactory;

/**
 * Writes two users through the platform's ORM helper and reads them back.
 * Run with -Dfw.config=example/fw.config.xml (see the README).
 */
public class Example {

    @DbEntity(name = "t_example_user")
    public static class User {
        @DbKey
        @DbColumn(name = "id")
        private Long id;

        @DbColumn(name = "name")
        private String name;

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
    }

    private static User user(long id, String name) {
        User u = new User();
        u.setId(id);
        u.setName(name);
        return u;
    }

    public static void main(String[] args) {
        ServiceFactory factory = ServiceFactory.getServiceFactory("example");
        factory.getDbAccessService().executeUpdate(
                "create table if not exists t_example_user (id bigint primary key, name varchar(32))");

        DbAccessHelper helper = factory.getDbAccessHelper();
        for (User u : new User[] { user(1, "ann"), user(2, "bob") }) {
            // Deleting before inserting lets the program run repeatedly without the earlier rows
            // blocking the insert on the id primary key.
            helper.delete(u);
            helper.insert(u); // lands on the node its id picks
        }
        for (long id = 1; id <= 2; id++) {
            // Reads back by key value alone, passing the class so the result comes back as a User.
            User u = helper.queryForBean(id, User.class);
            System.out.println("user " + u.getId() + ": " + u.getName());
        }
    }
}
