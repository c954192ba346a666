/*
 * Loads the driver class, connects with the URL in the first argument and prints the server
 * version. It then prepares the SQL in the second argument, binds every further argument as a
 * string parameter, and prints each row as comma-separated name=value pairs. An SQLException
 * prints its message and exits with status 1.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Runs SQL with its parameters through the driver and prints each row:
 *   java -cp "target/classes:target/dependency/*" examples/Query.java URL SQL [PARAMETER...]
 */
public class Query {

    public static void main(String[] args) throws Exception {
        // Loading the class runs its static initializer before DriverManager looks for a driver
        // for the URL.
        Class.forName("com.alvator.jdbc.Driver");
        try {
            Connection connection = DriverManager.getConnection(args[0]);
            System.out.println("Server version: " + connection.getMetaData().getDatabaseProductVersion());
            PreparedStatement statement = connection.prepareStatement(args[1]);
            for (int i = 2; i < args.length; i++) {
                // Argument 2 becomes parameter 1 because JDBC parameters count from 1, so `URL
                // "... WHERE ID = ?" 7` binds the text "7" to the first ?.
                statement.setString(i - 1, args[i]);
            }
            ResultSet rows = statement.executeQuery();
            ResultSetMetaData columns = rows.getMetaData();
            while (rows.next()) {
                StringBuilder line = new StringBuilder();
                for (int i = 1; i <= columns.getColumnCount(); i++) {
                    // The separator goes before every column but the first, so a row of two
                    // columns prints as ID=1, NAME=Ann.
                    line.append(i > 1 ? ", " : "").append(columns.getColumnName(i)).append('=').append(rows.getString(i));
                }
                System.out.println(line);
            }
            connection.close();
        } catch (SQLException ex) {
            System.out.println("Error: " + ex.getMessage());
            System.exit(1);
        }
    }
}
