#!/usr/bin/env bash
# Starts Keycloak 21.1.2 with this extension, the SMS gateway stand-in (stubs/SmsGateway.java)
# and GreenMail as SMTP server, and sets up realm demo on first start. Ctrl-C stops all three.
set -euo pipefail
cd "$(dirname "$0")"

KC_VERSION=21.1.2
GREENMAIL_VERSION=2.0.1
SMS_PORT=8090
KC=target/keycloak-$KC_VERSION

mvn -B -q package -DskipTests
mvn -B -q dependency:copy -Dartifact=org.keycloak:keycloak-quarkus-dist:$KC_VERSION:zip -DoutputDirectory=target
mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:$GREENMAIL_VERSION -DoutputDirectory=target
[ -d "$KC" ] || unzip -q target/keycloak-quarkus-dist-$KC_VERSION.zip -d target
cp target/otp-authenticator-*.jar "$KC/providers/"

java stubs/SmsGateway.java $SMS_PORT > target/sms.log 2>&1 &
SMS=$!
java -Dgreenmail.setup.test.smtp -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.verbose -Dgreenmail.api.port=8091 \
    -jar target/greenmail-standalone-$GREENMAIL_VERSION.jar > target/greenmail.log 2>&1 &
MAIL=$!
trap 'kill $SMS $MAIL ${KEYCLOAK:-} 2>/dev/null' EXIT

KEYCLOAK_ADMIN=admin KEYCLOAK_ADMIN_PASSWORD=admin "$KC/bin/kc.sh" start-dev --http-port 8080 &
KEYCLOAK=$!

kcadm() {
    "$KC/bin/kcadm.sh" "$@" --config target/kcadm.config
}
until kcadm config credentials --server http://localhost:8080 --realm master --user admin --password admin > /dev/null 2>&1; do
    kill -0 $KEYCLOAK
    sleep 3
done

if ! kcadm get realms/demo > /dev/null 2>&1; then
    kcadm create realms -s realm=demo -s enabled=true \
        -s smtpServer.host=127.0.0.1 -s smtpServer.port=3025 -s smtpServer.from=keycloak@demo.local
    kcadm create authentication/flows/browser/copy -r demo -s newName=browser-otp
    EXECUTION=$(kcadm create "authentication/flows/browser-otp%20forms/executions/execution" -r demo -s provider=otp-authenticator -i)
    kcadm update "authentication/flows/browser-otp%20forms/executions" -r demo -n -s id=$EXECUTION -s requirement=REQUIRED
    kcadm create authentication/executions/$EXECUTION/config -r demo -b '{"alias": "otp", "config": {
        "length": "6", "ttl": "300",
        "smsServiceEndpoint": "http://localhost:'$SMS_PORT'/failsafe/HttpLink?",
        "smsServiceUser": "sms.user", "smsServicePassword": "sms.password", "smsServiceEntityid": "entityId",
        "smsServiceLoginTemplateId": "LOGIN_TEMPLATE_ID", "smsServiceSignature": "ACMESMS",
        "emailEnabled": "true", "smsEnabled": "true", "smsServiceLogResponse": "true",
        "smsLoginTemplate": "", "smsForgotTemplate": ""}}'
    kcadm update realms/demo -s browserFlow=browser-otp
    kcadm create users -r demo -s username=demo -s email=demo@demo.local -s enabled=true \
        -s 'attributes.mobile_number=["9990001111"]'
    kcadm set-password -r demo --username demo --new-password demo
    echo "Realm demo is set up: log in at http://localhost:8080/realms/demo/account as demo/demo"
fi

wait $KEYCLOAK
