# Service settings of the console instance %%console_instance%% (webconsole.config.file):
# java.home, java.options, java.options.clear, com.sun.web.console.user and ENABLE.
java.home=%%java_home%%
