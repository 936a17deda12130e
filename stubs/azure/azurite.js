// Stand-in for the Azure Storage that the app shares configurations, uploads logs and device events to, which can't
// be had here: the Azurite emulator (npm package azurite, pinned in package.json) on 127.0.0.1, blob port 10000 and
// table port 10002, kept in memory. It creates the blob containers that the string resources CONFIG_STORAGE_URL and
// LOG_STORAGE_URL name (jsonconfig, 1-applogs) and the table deviceevents, then prints "Azurite ready". Azurite
// checks each SAS against its documented development account, devstoreaccount1.
//
// Run: (cd stubs/azure && npm ci) once, then node stubs/azure/azurite.js
const { spawn } = require("child_process");
const http = require("http");

// Account SAS of devstoreaccount1 for blobs and tables, until 2099, signed with the emulator's documented key
const ACCOUNT_SAS = "sv=2025-07-05&ss=bt&srt=sco&sp=rwdlacu&st=2020-01-01T00%3A00%3A00Z&se=2099-01-01T00%3A00%3A00Z"
    + "&sig=TxO9VMwIsnNoksb2Tk7oKv6gC%2Fr9yiDZ0jzxRU3bPCE%3D";

const azurite = spawn(process.execPath, [require.resolve("azurite/dist/src/azurite.js"),
    "--blobHost", "127.0.0.1", "--blobPort", "10000", "--queueHost", "127.0.0.1", "--queuePort", "10001",
    "--tableHost", "127.0.0.1", "--tablePort", "10002", "--inMemoryPersistence", "--disableTelemetry", "--silent"],
    { stdio: "inherit" });
azurite.on("exit", (code) => process.exit(code || 1));
for (const signal of ["SIGINT", "SIGTERM"]) {
    process.on(signal, () => azurite.kill());
}

function send(port, method, path, headers, body) {
    return new Promise((resolve, reject) => {
        const request = http.request({ host: "127.0.0.1", port, method, path, headers }, (response) => {
            response.resume();
            response.on("end", () => resolve(response.statusCode));
        });
        request.on("error", reject);
        request.end(body);
    });
}

async function create() {
    for (const container of ["jsonconfig", "1-applogs"]) {
        const status = await send(10000, "PUT", `/devstoreaccount1/${container}?restype=container&${ACCOUNT_SAS}`,
            { "x-ms-version": "2025-07-05", "Content-Length": 0 });
        if (status !== 201 && status !== 409) throw new Error(`Container ${container}: HTTP ${status}`);
    }
    const status = await send(10002, "POST", `/devstoreaccount1/Tables?${ACCOUNT_SAS}`,
        { "Content-Type": "application/json", "Accept": "application/json;odata=nometadata", "x-ms-version": "2019-02-02" },
        JSON.stringify({ TableName: "deviceevents" }));
    if (status !== 201) throw new Error(`Table deviceevents: HTTP ${status}`);
}

(async () => {
    // Azurite takes about a second to listen
    for (let tries = 0; ; tries++) {
        try {
            await create();
            break;
        } catch (e) {
            if (tries === 100 || !e.code) {
                console.error(e.message);
                azurite.kill();
                return;
            }
            await new Promise((resolve) => setTimeout(resolve, 100));
        }
    }
    console.log("Azurite ready");
})();
