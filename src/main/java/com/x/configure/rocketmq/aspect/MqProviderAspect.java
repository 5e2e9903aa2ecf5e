package com.x.configure.rocketmq.aspect;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Defaults;
import com.x.configure.rocketmq.annotation.MqProvider;
import com.x.configure.rocketmq.provider.SimpleProducer;

import java.lang.reflect.Method;
import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.common.message.Message;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Every method annotated with MqProvider is replaced. The annotation values are sent as one
 * synchronous message, ordered by hashKey when one is given, and the method body never runs.
 */
@Aspect
@Component
public class MqProviderAspect {
    private static final Logger log = LoggerFactory.getLogger(MqProviderAspect.class);

    @Autowired
    private SimpleProducer producer;

    /**
     * 横切点
     */
    @Pointcut("@annotation(com.x.configure.rocketmq.annotation.MqProvider)")
    public void annotationPointCut() {
    }

    /**
     * 发送同步消息
     *
     * @param topic
     * @param tag
     * @param o
     * @param key
     * @param hashKey
     */
    public void syncSend(String topic, String tag, Object o, String key, String hashKey) {
        // The body is o serialized to JSON in UTF-8, so a String message arrives as a quoted JSON
        // string rather than the raw text.
        Message msg = new Message(topic, tag,
                JSON.toJSONString(o).getBytes(Charset.forName("UTF-8")));
        // When key is empty, the message is sent with no keys at all.
        if (StringUtils.isNotEmpty(key)) {
            msg.setKeys(key);
        }
        // An empty hashKey makes SimpleProducer fall back to a plain synchronous send.
        producer.syncSendOrderly(msg, hashKey);
    }

    @Around("annotationPointCut()")
    public Object doAround(ProceedingJoinPoint pjp) throws Throwable {
        // getMethod finds only public methods. A non-public annotated method makes it throw
        // NoSuchMethodException.
        MethodSignature ms = (MethodSignature) pjp.getSignature();
        Class<?> classTarget = pjp.getTarget().getClass();
        String methodName = ms.getName();
        //获取参数的类型
        Class<?>[] par = ms.getParameterTypes();
        //获取实际类的方法对象
        Method method = classTarget.getMethod(methodName, par);
        //读取自定义注解的配置并发送消息，不执行被拦截的方法
        MqProvider annotation = method.getAnnotation(MqProvider.class);
        String topic = annotation.topic();
        String tag = annotation.tag();
        String message = annotation.message();
        String hashKey = annotation.hashKey();
        String key = annotation.key();
        // A send failure reaches the caller of the intercepted method as MQException.
        syncSend(topic, tag, message, key, hashKey);
        // The caller gets true where the return type can hold it, else the type's default value.
        Class<?> returnType = method.getReturnType();
        return returnType == boolean.class || returnType.isAssignableFrom(Boolean.class)
                ? true : Defaults.defaultValue(returnType);
    }


}
