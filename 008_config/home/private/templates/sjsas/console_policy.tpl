// Security policy of the console instance %%console_instance%%: its own code is trusted.
grant codeBase "file:%%console_home%%/-" {
    permission java.security.AllPermission;
};
