<?xml version="1.0" encoding="UTF-8"?>
<!-- Console web application %%context%%; the parameters record its registration. -->
<Context docBase="%%location%%">
  <Parameter name="appname" value="%%appname%%" override="false"/>
  <Parameter name="system" value="%%system%%" override="false"/>
  <Parameter name="timestamp" value="%%timestamp%%" override="false"/>
</Context>
