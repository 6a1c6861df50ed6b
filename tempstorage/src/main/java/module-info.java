/**
 * Spring and the chassis lifecycle module create and inject the internal classes by reflection, so
 * the package is opened only to them.
 */
module com.e1c.g5rt.server.service.tempstorage 
{
    requires transitive com.e1c.jcip.annotations;
    requires transitive com.e1c.annotations;
    requires transitive com.e1c.g5i18n;
    requires transitive com.e1c.chassis.gears;
    requires spring.core;

    requires com.e1c.g5rt.server.instance.lifecycle;
    requires com.e1c.g5rt.server.uuid;
    
    requires com.e1c.g5rt.tempstorage.app.api;
    
    requires com.e1c.chassis.app.instance.api;
    requires com.e1c.chassis.app.lifecycle.api;
    
    requires org.slf4j;
    requires com.e1c.g5rt.utils.crypto;
    requires spring.context;
    requires spring.beans;

    requires com.google.common;
    requires static lombok;
    
    
    opens com.e1c.g5rt.server.service.tempstorage.internal to spring.beans, spring.context, spring.core, com.e1c.chassis.app.lifecycle;
}
