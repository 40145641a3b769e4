CREATE TABLE IF NOT EXISTS customers (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    email VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS orders (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_no VARCHAR(64),
    customer_id BIGINT REFERENCES customers (id)
);

CREATE TABLE IF NOT EXISTS order_items (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    order_id BIGINT REFERENCES orders (id),
    product_variant_id BIGINT NOT NULL,
    quantity INT NOT NULL
);

CREATE TABLE IF NOT EXISTS cdk (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    product_variant_id BIGINT NOT NULL,
    code VARCHAR(255) NOT NULL,
    secret VARCHAR(255),
    capacity INT NOT NULL DEFAULT 1,
    status VARCHAR(16) NOT NULL,
    order_item_id BIGINT,
    order_id BIGINT,
    expire_at TIMESTAMP WITH TIME ZONE,
    sold_at TIMESTAMP WITH TIME ZONE,
    created_at TIMESTAMP WITH TIME ZONE,
    remark VARCHAR(255)
);

CREATE INDEX IF NOT EXISTS idx_cdk_variant_status ON cdk (product_variant_id, status);
CREATE INDEX IF NOT EXISTS idx_cdk_order_item ON cdk (order_item_id);
