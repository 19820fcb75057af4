/*
 * Value object that carries a user name and a password for a connection request, compared field by
 * field, with two nulls counting as equal.
 */
package hit.jca.spi;

import javax.resource.spi.ConnectionRequestInfo;

public class SPIConnectionRequestInfo implements ConnectionRequestInfo {
   private String userName;
   private String password;

   public SPIConnectionRequestInfo(String userName, String password) {
      this.userName = userName;
      this.password = password;
   }

   public String getUserName() {
      return userName;
   }

   public String getPassword() {
      return password;
   }

   public boolean equals(Object obj) {
      if (obj == null) { return false; }

      if (obj instanceof SPIConnectionRequestInfo) {
         SPIConnectionRequestInfo other = (SPIConnectionRequestInfo) obj;

         return (valuesEqual(userName, other.userName) && valuesEqual(password, other.password));
      } else {
         return false;
      }
   }

   public int hashCode() {
      StringBuffer toHash = new StringBuffer();

      // Nulls are appended as the text "null". Equal objects always hash alike, while ("ab","c")
      // and ("a","bc") share a hash without being equal.
      toHash.append("").append(userName).append(password);

      return toHash.toString().hashCode();
   }

   private boolean valuesEqual(Object obj1, Object obj2) {
      if (obj1 == null) {
         return (obj2 == null);
      } else {
         return (obj1.equals(obj2));
      }
   }
}
