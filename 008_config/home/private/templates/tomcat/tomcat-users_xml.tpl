<?xml version="1.0" encoding="UTF-8"?>
<!-- The console administrator (SHA-256 of the password), the manager's only user. -->
<tomcat-users>
  <user username="%%admin_name%%" password="%%admin_hash%%" roles="manager-script"/>
</tomcat-users>
