<?xml version="1.0" encoding="UTF-8"?>
<!-- The container's manager application, reachable from the loopback address only. -->
<Context docBase="%%container_home%%/webapps/manager" privileged="true">
  <Valve className="org.apache.catalina.valves.RemoteAddrValve"
         allow="127\.\d+\.\d+\.\d+|::1|0:0:0:0:0:0:0:1"/>
</Context>
