<%@ taglib prefix="util0" uri="/WEB-INF/util0.tld" %>
before <util0:isLocal>LOCAL ONLY</util0:isLocal> after
