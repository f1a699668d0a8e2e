# Default settings of the console instance %%console_instance%% (webconsole.default.file);
# service.properties overrides them.
logging.default.level=INFO
logging.debug.level=OFF
